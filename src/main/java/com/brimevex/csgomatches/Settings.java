/*
 * Stores settings as KEY:value lines in a private app file. getValue and setValue match keys
 * regardless of case, and createFile writes the default SERVICE:true.
 */
package com.brimevex.csgomatches;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class Settings {

	final static String file = "Settings.txt";

	// Keys
	final static String SERVICE = "SERVICE";

	static String getValue(Context context, String setting) throws IOException {
		BufferedReader read = new BufferedReader(new InputStreamReader(
				context.openFileInput(file)));
		while (true) {
			String line = read.readLine();
			if (line == null)
				break;
			// Returns only the text between the first and second colon. It returns null if no line
			// matches and throws IOException if the file does not exist.
			if (line.split(":")[0].equalsIgnoreCase(setting)) {
				read.close();
				return line.split(":")[1];
			}
		}
		read.close();
		return null;
	}

	/**
	 * Reads the whole file and then rewrites it. Only keys already present are changed; a key not
	 * in the file is not added.
	 */
	static void setValue(Context context, String setting, String value)
			throws IOException {
		BufferedReader read = new BufferedReader(new InputStreamReader(
				context.openFileInput(file)));
		ArrayList<String> list = new ArrayList<String>();
		while (true) {
			String line = read.readLine();
			if (line == null)
				break;
			if (line.split(":")[0].equalsIgnoreCase(setting)) {
				line = line.split(":")[0] + ":" + value;
			}
			list.add(line);
		}
		read.close();
		BufferedWriter write = new BufferedWriter(new OutputStreamWriter(
				context.openFileOutput(file, Context.MODE_PRIVATE)));
		for (String s : list) {
			write.write(s + "\n");
		}
		write.close();
	}

	static void createFile(Context context) throws IOException {
		BufferedWriter write = new BufferedWriter(new OutputStreamWriter(
				context.openFileOutput(file, Context.MODE_PRIVATE)));
		// Overwrites any existing file, leaving only this line with no trailing newline.
		write.write(Settings.SERVICE + ":true");
		write.close();
	}
}

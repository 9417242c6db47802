/*
 * Stand-in for the match site (http://csgolounge.com), which no longer serves its pages. A small
 * HTTP server, reached through the JVM's proxy settings, that serves the match list, each match's
 * page from a data file re-read on every request, one match a line:
 * id|when|start time (HH:MM, CET)|team one|team one's odds in %|team two
 * and the team pictures from stubs/pictures, by the team's name in lower case.
 */
package site;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class MatchSite implements Runnable {

	final ServerSocket server;
	final Path data;

	/** Starts the site on a free port of this machine and points the JVM's HTTP proxy at it. */
	public MatchSite(Path data) throws IOException {
		this.data = data;
		server = new ServerSocket(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		Thread thread = new Thread(this, "match site");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException e) {
				// a closed server or a dropped client: wait for the next one
			}
		}
	}

	void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
				StandardCharsets.ISO_8859_1));
		String request = in.readLine();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
			;
		if (request == null)
			return;
		// The proxy's absolute form ("GET http://host/path HTTP/1.1") or the origin form ("GET /path").
		String path = request.split(" ")[1].replaceFirst("^http://[^/]*", "").replaceFirst("^/", "");
		String type = "text/html; charset=utf-8";
		byte[] body = null;
		List<String> matches = Files.readAllLines(data, StandardCharsets.UTF_8);
		if (path.isEmpty()) {
			StringBuilder page = new StringBuilder("<html><body>");
			for (String line : matches)
				if (!line.trim().isEmpty())
					page.append(listEntry(line.split("\\|")));
			body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("match?m=")) {
			for (String line : matches) {
				String[] m = line.split("\\|");
				if (m[0].equals(path.substring(8)))
					body = ("<html><body><div class=\"half\">" + m[3] + "</div><div class=\"half\">" + m[5]
							+ "</div><div class=\"half\">" + m[2] + " CET</div></body></html>")
									.getBytes(StandardCharsets.UTF_8);
			}
		} else {
			File picture = new File("stubs/pictures", new File(path).getName());
			if (picture.isFile()) {
				type = "image/png";
				body = Files.readAllBytes(picture.toPath());
			}
		}
		OutputStream out = socket.getOutputStream();
		String status = body == null ? "404 Not Found" : "200 OK";
		if (body == null)
			body = "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	static String listEntry(String[] m) {
		int odds = Integer.parseInt(m[4]);
		return "<div class=\"matchmain\"><div class=\"matchheader\"><div class=\"whenm\">" + m[1]
				+ "</div></div><div class=\"match\"><div class=\"matchleft\"><a href=\"match?m=" + m[0]
				+ "\">" + team(m[3], odds) + team(m[5], 100 - odds) + "</a></div></div></div>";
	}

	static String team(String name, int odds) {
		return "<div class=\"team\" style=\"background: url('http://csgolounge.com/img/teams/"
				+ name.toLowerCase() + ".png')\"></div><div class=\"teamtext\"><b>" + name
				+ "</b><br><i>" + odds + "%</i></div>";
	}
}

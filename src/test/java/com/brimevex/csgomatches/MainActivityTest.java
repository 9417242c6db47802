package com.brimevex.csgomatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsUpdateOddsEmptyListAndSettingsMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Update", ((Button) activity.findViewById(R.id.update_button)).getText().toString());
		ToggleButton odds = (ToggleButton) activity.findViewById(R.id.odds_button);
		assertFalse(odds.isChecked());
		assertEquals("Odds off", odds.getText().toString());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.match_preview_container)).getChildCount());
		Menu menu = new PopupMenu(activity, odds).getMenu();
		activity.onCreateOptionsMenu(menu);
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(settings));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
	}
}

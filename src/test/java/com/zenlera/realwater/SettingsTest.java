/*
 * Checks the settings screen against the settings file the wallpaper reads: the order of its five
 * preferences, that changing each one writes the key and type the service expects, the defaults
 * declared in R.xml.prefs, and that the about dialog opens and closes.
 */
package com.zenlera.realwater;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenlera.stubs.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * This is the same file name and mode the service opens, so values the screen writes are read
	 * back here.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("real_water_settings", Context.MODE_PRIVATE);

	@Test
	public void settingsScreenHoldsEveryPreferenceAndWritesTheSettingsFile() {
		final MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
		final PreferenceScreen screen = activity.getPreferenceScreen();
		// The keys are compared by position, so reordering the preferences fails this test.
		assertEquals(5, screen.getPreferenceCount());
		final String[] keys = { "settings_bg_image", "settings_quality", "settings_auto_ripples", "settings_custom_image", "settings_about" };
		for (int i = 0; i < keys.length; ++i)
			assertEquals(keys[i], screen.getPreference(i).getKey());

		((ListPreference)activity.findPreference("settings_bg_image")).setValue("shells");
		((ListPreference)activity.findPreference("settings_quality")).setValue("3");
		((CheckBoxPreference)activity.findPreference("settings_auto_ripples")).setChecked(true);
		assertEquals("shells", settings.getString("settings_bg_image", null));
		assertEquals(3, settings.getInt("settings_quality", 0));
		assertTrue(settings.getBoolean("settings_auto_ripples", false));
	}

	@Test
	public void defaultsGiveLeavesTheMiddleQualityAndNoAutoRipples() {
		// Writes the defaults declared in R.xml.prefs into the real_water_settings file.
		PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), "real_water_settings", Context.MODE_PRIVATE, R.xml.prefs, false);
		assertEquals("leaves", settings.getString("settings_bg_image", null));
		// The default quality, 2, is the middle level, the same one RulesTest gets for values out
		// of range.
		assertEquals(2, settings.getInt("settings_quality", 0));
		assertFalse(settings.getBoolean("settings_auto_ripples", true));
	}

	@Test
	public void aboutShowsTheDialogAndCloseDismissesIt() {
		final MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
		WallpaperHost.click(activity, "settings_about");
		// This is the latest dialog Robolectric has recorded, the one the click on about opened.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AboutDialog && dialog.isShowing());
		dialog.findViewById(R.id.button_close).performClick();
		assertFalse(dialog.isShowing());
	}
}

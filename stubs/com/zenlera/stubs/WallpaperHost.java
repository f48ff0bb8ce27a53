/*
 * The start: does Android's part for the wallpaper under Robolectric, and no more. It starts
 * MyWallpaperService, gives an engine a 320x480 surface, shows it, touches it, changes its
 * settings, picks a custom image through the settings screen (answering the gallery and MediaStore
 * with a picture it makes), hides, shows and destroys it, printing what Android would see after
 * each step. Run: mvn -B test -Dtest=WallpaperHost
 */
package com.zenlera.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.zenlera.lw.TextureManager;
import com.zenlera.realwater.MyPreferencesActivity;
import com.zenlera.realwater.MyWallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.IntSupplier;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
	private static void step(String what) throws InterruptedException {
		Thread.sleep(700);
		System.out.println(what + ": frames swapped so far " + ((IntSupplier)EGLContext.getEGL()).getAsInt());
	}

	/** Clicks a preference of the settings screen as its list does. */
	public static void click(MyPreferencesActivity settings, String key) {
		final PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); ++i)
			if (key.equals(screen.getPreference(i).getKey()))
				settings.getListView().performItemClick(null, i, i);
	}

	/** A picture of that size in the folder that MediaStore serves. */
	public static File picture(String name, int width, int height) throws Exception {
		final File picture = new File(MediaStoreProvider.folder(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	/** The gallery's part: the picture's Uri, handed back to the activity that asked for a pick. */
	public static Intent pick(MyPreferencesActivity settings, String name) {
		click(settings, "settings_custom_image");
		final Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		final Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name);
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
		return request;
	}

	@Test
	public void run() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		final MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		final WallpaperService.Engine engine = service.onCreateEngine();
		final SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 320, 480);
		engine.onVisibilityChanged(true);
		step("shown on a 320x480 surface");

		for (int i = 0; i < 3; ++i)
			engine.onTouchEvent(MotionEvent.obtain(0, i * 100, MotionEvent.ACTION_DOWN, 60 + 90 * i, 100 + 120 * i, 0));
		step("touched 3 times");

		final SharedPreferences settings = service.getSharedPreferences("real_water_settings", Context.MODE_PRIVATE);
		settings.edit().putString("settings_bg_image", "pebbles").commit();
		step("background pebbles");
		settings.edit().putInt("settings_quality", 3).commit();
		step("quality 3");
		settings.edit().putBoolean("settings_auto_ripples", true).commit();
		step("auto ripples on");

		final MyPreferencesActivity screen = Robolectric.setupActivity(MyPreferencesActivity.class);
		pick(screen, picture("picked.png", 1000, 1000).getName());
		System.out.println("picked picked.png -> settings_bg_image " + settings.getString("settings_bg_image", null));
		step("custom image of 1000x1000");
		final TextureManager textures = ReflectionHelpers.getField(service, "texture_manager_");
		final TextureManager.TextureEntry background = textures.getTexture("__custom_image");
		System.out.println("background the wallpaper ended with: " + background.getWidth() + "x" + background.getHeight());

		engine.onVisibilityChanged(false);
		step("hidden");
		step("still hidden");
		engine.onVisibilityChanged(true);
		step("shown again");
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		step("destroyed");
	}
}

/*
 * Follows a user-chosen image from the picker on the settings screen into the settings file, then
 * into a texture and the running Water. It also checks how TextureManager samples and crops file
 * textures and releases failed or replaced ones. Pictures are written by WallpaperHost into the
 * folder that MediaStoreProvider serves, and that provider is registered under the media authority
 * before each test.
 */
package com.zenlera.realwater;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenlera.lw.TextureManager;
import com.zenlera.stubs.MediaStoreProvider;
import com.zenlera.stubs.WallpaperHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.zenlera.realwater.RunningWallpaper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CustomImageTest {
	/**
	 * This is the same file name and mode the service reads, so values the activity writes show up
	 * here.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("real_water_settings", Context.MODE_PRIVATE);

	@Before
	public void serveMedia() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Test
	public void pickedImageReachesTheWaterCroppedToTheScreen() throws Exception {
		final RunningWallpaper wallpaper = new RunningWallpaper();
		try {
			final MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
			WallpaperHost.pick(activity, WallpaperHost.picture("picked.png", 1000, 1000).getName());
			// The setting holds the file's path in the media folder, not a content URI.
			assertEquals(new File(MediaStoreProvider.folder(), "picked.png").getPath(), settings.getString("settings_bg_image", null));
			// Sampled to 500x500 within its budget, then cut to the screen's 2:3.
			await(() -> wallpaper.water.last("initOpenGLResources").contains(" 334x500 "));
		} finally {
			wallpaper.destroy();
		}
	}

	@Test
	public void imageMountedLateIsAppliedOnceItAppears() throws Exception {
		// The setting names a file that does not exist yet when the engine starts; the file is
		// written only after the engine is running.
		final File late = new File(MediaStoreProvider.folder(), "late.png");
		settings.edit().putString("settings_bg_image", late.getPath()).commit();
		final RunningWallpaper wallpaper = new RunningWallpaper();
		try {
			WallpaperHost.picture("late.png", 640, 960);
			// 640x960 is halved to 320x480, which is already the screen's 2:3, so no cut is made.
			await(() -> wallpaper.water.last("initOpenGLResources").contains(" 320x480 "));
		} finally {
			wallpaper.destroy();
		}
	}

	/**
	 * There is no assertion: the test passes as long as running the delayed check after the engine
	 * is gone throws nothing.
	 */
	@Test
	public void imageThatAppearsAfterTheEngineIsDestroyedIsLeftAlone() throws Exception {
		final MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		service.onCreateEngine().onDestroy();
		final String path = WallpaperHost.picture("gone.png", 64, 64).getPath();
		service.new DelayedExternalSDImageCheck(service, path).run();
	}

	@Test
	public void failedQueryLeavesTheSettingUnchanged() {
		settings.edit().putString("settings_bg_image", "pebbles").commit();
		final MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
		// Picking a name the provider has no file for still starts an ACTION_PICK intent, and the
		// stored choice stays as it was.
		assertEquals(Intent.ACTION_PICK, WallpaperHost.pick(activity, "none.png").getAction());
		assertEquals("pebbles", settings.getString("settings_bg_image", null));
	}

	@Test
	public void fileTextureIsSampledToItsBudgetAndCroppedToEvenSizes() throws Exception {
		final TextureManager textures = new TextureManager(RuntimeEnvironment.getApplication());
		// 199x99 is taken as 200x100, a budget of 160000 bytes: 1000x600 is sampled by 4 to 250x150,
		// then cut to 2:1, 250x125, and its height made even.
		textures.addExternalTexture("photo", WallpaperHost.picture("photo.png", 1000, 600).getPath(), 199, 99);
		textures.getTextureHandle("photo");
		assertEquals(250, textures.getTexture("photo").getWidth());
		assertEquals(126, textures.getTexture("photo").getHeight());
	}

	@Test
	public void failedOrReplacedTexturesLetTheirHandleGo() throws Exception {
		final TextureManager textures = new TextureManager(RuntimeEnvironment.getApplication());
		// A resource that isn't PKM data fails to upload, so no handle is kept.
		textures.add(R.layout.about_dialog, "not_pkm");
		assertEquals(0, textures.getTextureHandle("not_pkm"));
		// Adding the same file again lets the loaded entry's texture and image go.
		final String path = WallpaperHost.picture("same.png", 64, 64).getPath();
		textures.addExternalTexture("photo", path, 64, 64);
		assertNotEquals(0, textures.getTextureHandle("photo"));
		// The old entry is kept so its private fields can be read after the same key is added
		// again.
		final TextureManager.TextureEntry old = textures.getTexture("photo");
		textures.addExternalTexture("photo", path, 64, 64);
		assertEquals(0, (int)ReflectionHelpers.getField(old, "texture_gl_handle_"));
		assertNull(ReflectionHelpers.getField(old, "src_bitmap_"));
	}
}

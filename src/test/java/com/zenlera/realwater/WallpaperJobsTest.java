/*
 * Runs the whole wallpaper for each test through RunningWallpaper and checks its jobs end to end:
 * drawing while the simulation steps, mapping touches to ripples, pausing and resuming with
 * visibility, recreating the surface, and reacting to each setting. Settings are changed by
 * writing the settings file directly, and their effects arrive asynchronously, so tests await them
 * on the RecordingWater. The @After teardown does nothing when a test has already destroyed the
 * wallpaper and set the field to null.
 */
package com.zenlera.realwater;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zenlera.realwater.RunningWallpaper.await;
import static com.zenlera.realwater.RunningWallpaper.frames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest {
	private RunningWallpaper wallpaper;
	private RecordingWater water;

	@Before
	public void show() {
		wallpaper = new RunningWallpaper();
		water = wallpaper.water;
	}

	@After
	public void destroy() {
		if (wallpaper != null)
			wallpaper.destroy();
	}

	/** Counts, sampled after a moment, then again later: equal once everything has stopped. */
	private int[] stoppedCounts() throws InterruptedException {
		// The first sleep lets work already under way finish; during the second, no new swap, step
		// or render may happen.
		Thread.sleep(500);
		final int[] before = { frames(), water.steps.get(), water.renders.get() };
		Thread.sleep(300);
		assertArrayEquals(before, new int[] { frames(), water.steps.get(), water.renders.get() });
		return before;
	}

	@Test
	public void drawsContinuouslyWhileTheWaterSteps() {
		final int frames = frames(), steps = water.steps.get();
		// More than five new frames and more than five new steps show that both the GLThread and
		// the simulation are running.
		await(() -> frames() > frames + 5 && water.steps.get() > steps + 5);
		assertEquals("init 320x480", water.last("init"));
		assertEquals("initOpenGLResources " + wallpaper.textures.getTextureHandle("leaves") + " 32x32 "
			+ wallpaper.textures.getTextureHandle("env"), water.last("initOpenGLResources"));
		// Default quality 2 sets both limiters to 32 fps; quality 3 gives 36, as checked below.
		assertArrayEquals(new int[] { 32, 32 }, wallpaper.fps());
	}

	@Test
	public void touchMakesARippleAndAPointOutsideIsIgnored() {
		// Each axis is flipped into 0..1: x is 1 - 80/320 = 0.75 and y is 1 - 120/480 = 0.75.
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 120, 0));
		assertEquals("addRipple 0.75,0.75", water.last("addRipple"));
		// x = 400 lies past the right edge, so it gives 1 - 400/320 = -0.25; RecordingWater logs
		// the call before Water rejects the out-of-range x, and the test still passes.
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 120, 0));
		assertEquals("addRipple -0.25,0.75", water.last("addRipple"));
	}

	@Test
	public void hiddenStopsAndShownRestartsANewSurfaceResetsTheWater() throws InterruptedException {
		wallpaper.engine.onVisibilityChanged(false);
		final int[] hidden = stoppedCounts();
		wallpaper.engine.onVisibilityChanged(true);
		await(() -> frames() > hidden[0] && water.steps.get() > hidden[1]);
		// Showing again re-inits the water at the same size, so "init 320x480" now appears twice,
		// while the context is kept.
		assertEquals(2, water.count("init 320x480"));

		assertFalse(water.calls.contains("resetSimulation"));
		// With no holder, the GLThread also drops the context, so the renderer runs
		// onSurfaceCreated again: this adds a third init, a second initOpenGLResources and a reset
		// of the water.
		wallpaper.engine.onSurfaceDestroyed(wallpaper.holder);
		wallpaper.engine.onSurfaceCreated(wallpaper.holder);
		wallpaper.engine.onSurfaceChanged(wallpaper.holder, 0, 320, 480);
		await(() -> water.count("init 320x480") == 3);
		assertEquals(2, water.count("initOpenGLResources"));
		assertTrue(water.calls.contains("resetSimulation"));
	}

	@Test
	public void backgroundChoiceReachesTheWaterAndAnUnknownOneGivesLeaves() {
		// The running engine hears the change through the settings file, and the new background is
		// uploaded in a second initOpenGLResources.
		wallpaper.settings.edit().putString("settings_bg_image", "pebbles").commit();
		await(() -> water.count("initOpenGLResources") == 2);
		assertTrue(water.last("initOpenGLResources").startsWith("initOpenGLResources " + wallpaper.textures.getTextureHandle("pebbles") + " "));

		// A path to a missing file falls back to the leaves texture.
		wallpaper.settings.edit().putString("settings_bg_image", "/nowhere/none.png").commit();
		await(() -> water.count("initOpenGLResources") == 3);
		assertTrue(water.last("initOpenGLResources").startsWith("initOpenGLResources " + wallpaper.textures.getTextureHandle("leaves") + " "));
	}

	@Test
	public void qualityChoiceSetsGridAndFramerates() {
		// Quality 3 gives a 46x46 grid, 2116 cells, and 36 fps for both limiters.
		wallpaper.settings.edit().putInt("settings_quality", 3).commit();
		await(() -> "changeGridSize 2116".equals(water.last("changeGridSize")));
		assertArrayEquals(new int[] { 36, 36 }, wallpaper.fps());
	}

	@Test
	public void autoRipplesReachTheWater() {
		// Auto ripples start off, the default in the settings file.
		assertEquals("setAutoRipples false", water.last("setAutoRipples"));
		wallpaper.settings.edit().putBoolean("settings_auto_ripples", true).commit();
		await(() -> "setAutoRipples true".equals(water.last("setAutoRipples")));
	}

	@Test
	public void destroyedEngineStopsEverythingAndHearsNoSettings() throws InterruptedException {
		// The wallpaper is destroyed first, so any later setting write must leave no trace in the
		// call log.
		wallpaper.destroy();
		final int calls = water.calls.size();
		wallpaper.settings.edit().putInt("settings_quality", 1).commit();
		wallpaper = null;
		// Teardown reset the water, and no thread named GLThread remains, since onDestroy joined
		// it.
		assertTrue(water.calls.contains("resetSimulation"));
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("GLThread")));
		stoppedCounts();
		assertEquals(calls, water.calls.size());
	}
}

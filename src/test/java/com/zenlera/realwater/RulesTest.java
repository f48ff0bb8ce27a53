/*
 * Checks, one rule per test, decisions the wallpaper makes apart from drawing: how a background
 * setting maps to a texture id, how a quality level maps to a grid size, that a renderer command
 * queued twice runs once, and how the framerate limiter moves toward its target. Private state in
 * the service, renderer and limiter is read and set through ReflectionHelpers.
 */
package com.zenlera.realwater;

import com.zenlera.lw.ProgressiveFramerateLimiter;
import com.zenlera.lw.TextureManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/**
 * The rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void backgroundIdsBecomeLeavesThemselvesOrTheCustomImage() {
		final MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		final MyWallpaperService.MyEngine engine = (MyWallpaperService.MyEngine)service.onCreateEngine();
		// The command is a field of the service, so each changeBackgroundImage call shows up in
		// its texture_id_.
		final MyWallpaperService.ChangeBackgroundTextureCommand command = ReflectionHelpers.getField(service, "change_bg_cmd_");
		try {
			// An empty id falls back to leaves, a known id is kept, and a path becomes the
			// custom-image id, with the path stored on that texture.
			engine.changeBackgroundImage("");
			assertEquals("leaves", command.texture_id_);
			engine.changeBackgroundImage("tiles");
			assertEquals("tiles", command.texture_id_);
			engine.changeBackgroundImage("/sdcard/photo.jpg");
			assertEquals("__custom_image", command.texture_id_);
			final TextureManager textures = ReflectionHelpers.getField(service, "texture_manager_");
			assertEquals("/sdcard/photo.jpg", textures.getTexture("__custom_image").getTextureFilePath());
		} finally {
			engine.onDestroy();
		}
	}

	@Test
	public void qualityOutOfRangeGivesTheMiddleLevel() {
		final RecordingWater water = new RecordingWater();
		// Quality 0 is out of range, so construction already gives the middle level's 40x40 grid,
		// 1600 cells.
		final MyRenderer renderer = new MyRenderer(water, new TextureManager(RuntimeEnvironment.getApplication()), "leaves", 0, null);
		assertEquals("changeGridSize 1600", water.last("changeGridSize"));
		renderer.changeQuality(1);
		// Quality 1 gives 36x36, 1296 cells; 4 is out of range again and goes back to 1600.
		assertEquals("changeGridSize 1296", water.last("changeGridSize"));
		renderer.changeQuality(4);
		assertEquals("changeGridSize 1600", water.last("changeGridSize"));
	}

	@Test
	public void aCommandQueuedTwiceRunsOnce() {
		final MyRenderer renderer = new MyRenderer(new RecordingWater(), new TextureManager(RuntimeEnvironment.getApplication()), "leaves", 2, null);
		final AtomicInteger runs = new AtomicInteger();
		// The same instance is queued twice, and two frames are drawn, yet it runs only once.
		final MyRenderer.RendererCommand command = r -> runs.incrementAndGet();
		renderer.addCommand(command);
		renderer.addCommand(command);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		assertEquals(1, runs.get());
	}

	@Test
	public void framerateRampsUpAndDropsAtOnce() {
		final ProgressiveFramerateLimiter limiter = new ProgressiveFramerateLimiter(10);
		limiter.setFramerate(30);
		// Backdating the start of the change by 1 s makes the next limitFramerate move from 10 fps
		// to 20; backdated by 5 s, it reaches the 30 target and stops there.
		ReflectionHelpers.setField(limiter, "adaption_start_", System.currentTimeMillis() - 1000);
		limiter.limitFramerate();
		assertEquals(20, (int)ReflectionHelpers.getField(limiter, "fps_"));
		ReflectionHelpers.setField(limiter, "adaption_start_", System.currentTimeMillis() - 5000);
		limiter.limitFramerate();
		assertEquals(30, (int)ReflectionHelpers.getField(limiter, "fps_"));
		// Lowering the target takes effect at once, without waiting for limitFramerate.
		limiter.setFramerate(5);
		assertEquals(5, (int)ReflectionHelpers.getField(limiter, "fps_"));
		assertEquals(5, (int)ReflectionHelpers.getField(limiter, "target_fps_"));
	}
}

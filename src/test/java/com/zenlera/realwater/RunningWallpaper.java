/*
 * Drives the wallpaper the way the system would: it sets up the service, creates an engine,
 * creates the surface and sizes it to 320x480, makes it visible, then blocks until the first frame
 * renders, so every test starts from a wallpaper that is already drawing. The Water is swapped for
 * a RecordingWater through reflection before the engine is created. destroy takes things down in
 * the system's order.
 */
package com.zenlera.realwater;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.zenlera.lw.TextureManager;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/**
 * The wallpaper as Android runs it: MyWallpaperService, its Water a RecordingWater, and an engine
 * shown on a 320x480 surface.
 */
final class RunningWallpaper {
	final MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
	final RecordingWater water = new RecordingWater();
	final WallpaperService.Engine engine;
	final SurfaceHolder holder;
	final SharedPreferences settings = service.getSharedPreferences("real_water_settings", Context.MODE_PRIVATE);
	final TextureManager textures;

	RunningWallpaper() {
		// This is done before onCreateEngine, so the Water in place when the engine is created is
		// the recording one.
		ReflectionHelpers.setField(service, "water_", water);
		engine = service.onCreateEngine();
		textures = ReflectionHelpers.getField(service, "texture_manager_");
		holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		// A 320x480 surface gives the 2:3 screen that the image tests crop to.
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 320, 480);
		engine.onVisibilityChanged(true);
		// A first render shows that the GLThread made its context and surface and the renderer
		// drew.
		await(() -> water.renders.get() > 0);
	}

	void destroy() {
		// The surface goes first, then the engine; onSurfaceDestroyed blocks until the GLThread
		// has let go of the surface.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}

	/** The target fps of the limiter that paces the frames, and of the simulation's. */
	int[] fps() {
		// These fields are reached by name, so renaming gl_thread_, renderer, simulation_thread_,
		// framerate_limiter_ or target_fps_ breaks this method.
		final Object gl_thread = ReflectionHelpers.getField(engine, "gl_thread_");
		final Object simulation = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "renderer"), "simulation_thread_");
		return new int[] {
			ReflectionHelpers.getField(ReflectionHelpers.getField(gl_thread, "framerate_limiter_"), "target_fps_"),
			ReflectionHelpers.getField(ReflectionHelpers.getField(simulation, "framerate_limiter_"), "target_fps_") };
	}

	/** Frames swapped so far, as the EGL stand-in counts them. */
	static int frames() {
		// The EGL under Robolectric is EGLImpl from the stubs folder, which reports its swap count
		// through IntSupplier; the count is static, so it keeps growing across tests, and only
		// differences between readings mean anything.
		return ((IntSupplier)EGLContext.getEGL()).getAsInt();
	}

	static void await(BooleanSupplier condition) {
		// Polls every 20 ms for up to 10 s, then asserts once more, so a condition that is still
		// false fails the test instead of hanging; an interrupt only cuts one sleep short.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}

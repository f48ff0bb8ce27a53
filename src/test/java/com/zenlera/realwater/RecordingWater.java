/*
 * Wraps Water so tests can see, from their own thread, what the wallpaper asked of it. Most calls
 * are logged as text, while nextStep and render, which run every frame, only bump counters, so the
 * log does not grow with each frame. Each override is synchronized and records before it calls the
 * real Water. The log is a CopyOnWriteArrayList, so tests can scan it while other threads add to
 * it.
 */
package com.zenlera.realwater;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Water that notes each call the wallpaper makes, then makes it for real.
 */
class RecordingWater extends Water {
	/**
	 * Each entry is the method name followed by its arguments, for example "initOpenGLResources 3
	 * 32x32 4"; prefixes are matched with plain startsWith, so "init" also matches
	 * initOpenGLResources entries.
	 */
	final List<String> calls = new CopyOnWriteArrayList<>();
	final AtomicInteger steps = new AtomicInteger();
	final AtomicInteger renders = new AtomicInteger();

	/** The latest call whose text starts so, or null. */
	String last(String prefix) {
		// It scans the whole list and overwrites result on every match, so the match latest in
		// call order wins.
		String result = null;
		for (String call : calls)
			if (call.startsWith(prefix))
				result = call;
		return result;
	}

	/**
	 * Counts every match; for example, each re-init of the surface adds one "init 320x480".
	 */
	int count(String prefix) {
		return (int)calls.stream().filter(call -> call.startsWith(prefix)).count();
	}

	@Override
	public synchronized void init(int width, int height, boolean is_portrait) {
		// The call is logged before super runs, so a call that Water rejects with an exception is
		// still recorded.
		calls.add("init " + width + "x" + height);
		super.init(width, height, is_portrait);
	}

	@Override
	public synchronized void changeGridSize(int new_grid_size) {
		calls.add("changeGridSize " + new_grid_size);
		super.changeGridSize(new_grid_size);
	}

	@Override
	public synchronized void initOpenGLResources(int bg_texture_handle, int bg_image_width, int bg_image_height, int env_texture_handle) {
		calls.add("initOpenGLResources " + bg_texture_handle + " " + bg_image_width + "x" + bg_image_height + " " + env_texture_handle);
		super.initOpenGLResources(bg_texture_handle, bg_image_width, bg_image_height, env_texture_handle);
	}

	@Override
	public synchronized void addRipple(float x, float y, long event_time) {
		calls.add("addRipple " + x + "," + y);
		super.addRipple(x, y, event_time);
	}

	@Override
	public synchronized void nextStep() {
		steps.incrementAndGet();
		super.nextStep();
	}

	@Override
	public synchronized void render() {
		renders.incrementAndGet();
		super.render();
	}

	@Override
	public synchronized void setAutoRipples(boolean enabled) {
		calls.add("setAutoRipples " + enabled);
		super.setAutoRipples(enabled);
	}

	@Override
	public synchronized void resetSimulation() {
		calls.add("resetSimulation");
		super.resetSimulation();
	}
}

/*
 * Stand-in for the device's EGL under Robolectric, where the real one can't load: one display,
 * configs that carry the attributes asked for, contexts and window surfaces for a SurfaceHolder or
 * Surface, make-current and swaps, which it counts. Nothing is drawn.
 */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10, IntSupplier {
	private static final EGLDisplay display_ = new EGLDisplayImpl(1);
	private static final AtomicInteger swaps_ = new AtomicInteger();
	private static long next_id_ = 1;

	/** Buffers swapped on any surface so far: the frames drawn. */
	@Override
	public int getAsInt() {
		return swaps_.get();
	}

	private static final class Config extends EGLConfig {
		final Map<Integer, Integer> attributes_ = new HashMap<>();
	}

	private static synchronized long nextId() {
		return next_id_++;
	}

	@Override
	public EGLDisplay eglGetDisplay(Object native_display) {
		return display_;
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		if (major_minor != null) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		return display == display_;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display) {
		return display == display_;
	}

	/**
	 * Here this always reports exactly one config, built from the attributes asked for, so its
	 * sizes match them exactly; the device's EGL lists its own configs, which may be several and
	 * may exceed the minimums.
	 */
	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		num_config[0] = 1;
		if (configs != null && config_size > 0) {
			final Config config = new Config();
			for (int i = 0; attrib_list[i] != EGL_NONE; i += 2)
				config.attributes_.put(attrib_list[i], attrib_list[i + 1]);
			configs[0] = config;
		}
		return true;
	}

	/**
	 * An attribute that was not asked for reads as 0 here, while the device's EGL gives the
	 * config's real value.
	 */
	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		final Integer v = ((Config)config).attributes_.get(attribute);
		value[0] = v != null ? v : 0;
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		return new EGLContextImpl(nextId());
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		if (native_window == null)
			throw new IllegalArgumentException("eglCreateWindowSurface needs a window");
		return new EGLSurfaceImpl(nextId());
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return display == display_;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		swaps_.incrementAndGet();
		return true;
	}

	/**
	 * Always reports success here, whereas the device's EGL gives the last call's error.
	 */
	@Override
	public int eglGetError() {
		return EGL_SUCCESS;
	}

	/**
	 * This query and the ones after it throw here, while the device's EGL implements them.
	 */
	@Override
	public EGLContext eglGetCurrentContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay() {
		throw new UnsupportedOperationException();
	}

	@Override
	public EGLSurface eglGetCurrentSurface(int readdraw) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean eglReleaseThread() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean eglWaitGL() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		throw new UnsupportedOperationException();
	}
}

/*
 * Supplies the EGL pieces an OpenGL ES 2.0 wallpaper needs: a context factory that asks for client
 * version 2, and a config chooser that keeps only ES 2 configs with exact colour sizes and at
 * least the depth and stencil asked. A GLEngine passes both to its GLThread when setRenderer runs,
 * so they must be set on the engine before that call.
 */
package com.zenlera.lw;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A GLWallpaperService for OpenGL ES 2.0: its context factory and config chooser.
 */
public abstract class GLES20Wallpaper extends GLWallpaperService {
	public static class ContextFactory implements EGLContextFactory {
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			// Without EGL_CONTEXT_CLIENT_VERSION 2, EGL makes an ES 1 context, and ES 2 shaders
			// would not run.
			final int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			// EGL_NO_CONTEXT as the share context means no textures or buffers are shared with
			// another context.
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Picks, among the ES 2 configs, one whose colour sizes match exactly and whose depth and
	 * stencil sizes are at least those asked.
	 */
	public static class ConfigChooser implements EGLConfigChooser {
		private final int red_, green_, blue_, alpha_, depth_, stencil_;

		public ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
			red_ = red;
			green_ = green;
			blue_ = blue;
			alpha_ = alpha;
			depth_ = depth;
			stencil_ = stencil;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// EGL reads these sizes as minimums, so it may also return larger formats, for example
			// 8,8,8,8 when 5,6,5,0 is asked; the loop below filters for exact colour sizes.
			final int[] attrib_list = { EGL10.EGL_RED_SIZE, red_, EGL10.EGL_GREEN_SIZE, green_, EGL10.EGL_BLUE_SIZE, blue_,
				EGL10.EGL_ALPHA_SIZE, alpha_, EGL10.EGL_DEPTH_SIZE, depth_, EGL10.EGL_STENCIL_SIZE, stencil_,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
			final int[] count = new int[1];
			// With a null array this call only fills count, which then sizes the array for the
			// second call.
			egl.eglChooseConfig(display, attrib_list, null, 0, count);
			final EGLConfig[] configs = new EGLConfig[count[0]];
			egl.eglChooseConfig(display, attrib_list, configs, configs.length, count);
			// The first config that passes wins, in the order EGL returned them; asking 5,6,5,0
			// with depth 16 skips an 8,8,8,8 config and takes a 5,6,5,0 one with depth 24.
			for (EGLConfig config : configs) {
				if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == red_
						&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == green_
						&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue_
						&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha_
						&& attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth_
						&& attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil_)
					return config;
			}
			// Null when nothing passes, which includes EGL returning no configs at all.
			return null;
		}

		private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			final int[] value = new int[1];
			// A failed query reads as 0, so it fails any nonzero colour size and any depth or
			// stencil minimum above 0.
			return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
		}
	}
}

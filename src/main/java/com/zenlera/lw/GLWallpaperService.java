/*
 * Ties each wallpaper engine's surface and visibility callbacks to a GLThread that draws through a
 * Renderer the subclass supplies. An engine sets its context factory and config chooser, then
 * calls setRenderer, which creates and starts the thread. Every callback after that forwards to
 * gl_thread_, so setRenderer must come before any of them.
 */
package com.zenlera.lw;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A WallpaperService whose engines draw with OpenGL ES on a GLThread of their own.
 */
public abstract class GLWallpaperService extends WallpaperService {
	/**
	 * The GLThread calls these on its own thread, not on the engine's.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		void onPause();
		void onResume();
	}

	/**
	 * Hands the surface's life and its visibility to the GLThread that setRenderer starts.
	 */
	public class GLEngine extends Engine {
		private EGLContextFactory context_factory_;
		private EGLConfigChooser config_chooser_;
		private GLThread gl_thread_;

		public void setEGLContextFactory(EGLContextFactory factory) {
			context_factory_ = factory;
		}

		public void setEGLConfigChooser(EGLConfigChooser chooser) {
			config_chooser_ = chooser;
		}

		/**
		 * The factory and chooser are read at this point; setting them later does not reach the
		 * thread.
		 */
		public void setRenderer(Renderer renderer) {
			gl_thread_ = new GLThread(renderer, context_factory_, config_chooser_);
			gl_thread_.start();
		}

		/**
		 * GLSurfaceView.RENDERMODE_CONTINUOUSLY draws continuously, RENDERMODE_WHEN_DIRTY only after the
		 * surface changes.
		 */
		public void setRenderMode(int render_mode) {
			gl_thread_.setRenderMode(render_mode);
		}

		/**
		 * RulesTest shows how the limiter moves: it climbs toward a higher target over a few
		 * seconds and drops to a lower one at once.
		 */
		public void setFPS(int fps) {
			gl_thread_.framerate_limiter_.setFramerate(fps);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			gl_thread_.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			gl_thread_.surfaceChanged(width, height);
		}

		/**
		 * The thread is told first, and the call blocks until it has destroyed its EGL surface, so
		 * EGL no longer draws into the window when super tears it down.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			gl_thread_.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		/**
		 * While hidden, the GLThread releases its surface but keeps its context, so showing again
		 * does not call onSurfaceCreated.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			gl_thread_.setPaused(!visible);
			super.onVisibilityChanged(visible);
		}

		/**
		 * Blocks until the GLThread ends, which releases its surface and context and terminates
		 * the display.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			gl_thread_.requestExitAndWait();
		}
	}
}

package com.zenlera.lw;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Owns EGL for one engine: makes the context and the window surface, calls the renderer and swaps
 * buffers, paced by its framerate limiter. The engine's callbacks change its state under its lock.
 */
final class GLThread extends Thread {
	final ProgressiveFramerateLimiter framerate_limiter_ = new ProgressiveFramerateLimiter(30);
	private final GLWallpaperService.Renderer renderer_;
	private final EGLContextFactory context_factory_;
	private final EGLConfigChooser config_chooser_;
	private final EGLWindowSurfaceFactory surface_factory_ = new EGLWindowSurfaceFactory();

	private SurfaceHolder holder_;
	private int width_, height_;
	private int render_mode_ = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean paused_, renderer_paused_, size_changed_, done_;

	private EGL10 egl_;
	private EGLDisplay display_;
	private EGLConfig config_;
	private EGLContext context_;
	private EGLSurface surface_;

	GLThread(GLWallpaperService.Renderer renderer, EGLContextFactory context_factory, EGLConfigChooser config_chooser) {
		super("GLThread");
		renderer_ = renderer;
		context_factory_ = context_factory;
		config_chooser_ = config_chooser;
	}

	synchronized void surfaceCreated(SurfaceHolder holder) {
		holder_ = holder;
		notifyAll();
	}

	synchronized void surfaceChanged(int width, int height) {
		width_ = width;
		height_ = height;
		size_changed_ = true;
		notifyAll();
	}

	/**
	 * Returns once the thread has let go of the surface.
	 */
	synchronized void surfaceDestroyed() {
		holder_ = null;
		notifyAll();
		while (surface_ != null && isAlive()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	synchronized void setPaused(boolean paused) {
		paused_ = paused;
		notifyAll();
	}

	synchronized void setRenderMode(int render_mode) {
		render_mode_ = render_mode;
		notifyAll();
	}

	void requestExitAndWait() {
		synchronized (this) {
			done_ = true;
			notifyAll();
		}
		try {
			join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		egl_ = (EGL10)EGLContext.getEGL();
		display_ = egl_.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl_.eglInitialize(display_, new int[2]);
		config_ = config_chooser_.chooseConfig(egl_, display_);
		try {
			while (prepareFrame()) {
				renderer_.onDrawFrame((GL10)context_.getGL());
				egl_.eglSwapBuffers(display_, surface_);
				framerate_limiter_.limitFramerate();
			}
		} catch (InterruptedException e) {
		} finally {
			synchronized (this) {
				releaseSurface(true);
				egl_.eglTerminate(display_);
			}
		}
	}

	/**
	 * Waits until a frame is due, making the context and the surface and telling the renderer on
	 * the way. Returns false once the thread is to end.
	 */
	private synchronized boolean prepareFrame() throws InterruptedException {
		for (;;) {
			if (done_)
				return false;
			if (paused_ != renderer_paused_) {
				renderer_paused_ = paused_;
				if (paused_)
					renderer_.onPause();
				else
					renderer_.onResume();
			}
			// Hidden, the surface is let go; without a window the context goes too.
			if (paused_ || holder_ == null)
				releaseSurface(holder_ == null);
			else if (width_ > 0 && height_ > 0 && (surface_ == null || size_changed_ || render_mode_ == GLSurfaceView.RENDERMODE_CONTINUOUSLY))
				break;
			wait();
		}
		if (surface_ == null) {
			final boolean new_context = context_ == null;
			if (new_context)
				context_ = context_factory_.createContext(egl_, display_, config_);
			surface_ = surface_factory_.createWindowSurface(egl_, display_, config_, holder_);
			// A window that EGL refuses is let go until the next surfaceCreated.
			if (surface_ == null) {
				holder_ = null;
				return prepareFrame();
			}
			egl_.eglMakeCurrent(display_, surface_, surface_, context_);
			if (new_context)
				renderer_.onSurfaceCreated((GL10)context_.getGL(), config_);
			size_changed_ = true;
		}
		if (size_changed_) {
			size_changed_ = false;
			renderer_.onSurfaceChanged((GL10)context_.getGL(), width_, height_);
		}
		return true;
	}

	private void releaseSurface(boolean with_context) {
		if (surface_ != null) {
			egl_.eglMakeCurrent(display_, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surface_factory_.destroySurface(egl_, display_, surface_);
			surface_ = null;
		}
		if (with_context && context_ != null) {
			context_factory_.destroyContext(egl_, display_, context_);
			context_ = null;
		}
		notifyAll();
	}
}

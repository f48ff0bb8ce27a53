/*
 * Stand-in for the device's EGL under Robolectric (the real class binds native GL on load):
 * a context that only carries its id. It draws nothing, so getGL() is null.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	final long id_;

	public EGLContextImpl(long id) {
		id_ = id;
	}

	@Override
	public GL getGL() {
		return null;
	}
}

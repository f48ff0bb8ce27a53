/*
 * Checks that EGLWindowSurfaceFactory returns null, and does not throw, when EGL refuses to make a
 * window surface for a null holder.
 */
package com.zenlera.lw;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class EGLWindowSurfaceFactoryTest {
	@Test(timeout = 5000)
	public void aWindowThatEGLRefusesGivesNoSurface() {
		final EGL10 egl = (EGL10)EGLContext.getEGL();
		assertNull(new EGLWindowSurfaceFactory().createWindowSurface(egl, egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), null, null));
	}
}

package com.zenlera.lw;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLSurface;

class EGLWindowSurfaceFactory {

    /**
     * Retries every 10 ms until the surface has been created.
     * @return the created surface.
     */
    public EGLSurface createWindowSurface( javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display,
            EGLConfig config, Object nativeWindow) {

    	EGLSurface result = null;
    	// Loops until EGL returns a non-null surface and swallows every exception, so this call
    	// blocks the caller until creation succeeds.
    	for(;result==null;) {
	        try {
	            result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	        } catch (Throwable t) {
	        } finally {
	            //  If there is no EGL surface, just retry.        
	        	if( result == null ) {
	        		// Pausing 10 ms between attempts keeps the retry loop from spinning the CPU.
	        		try {
	        			Thread.sleep(10);
					} catch (InterruptedException e) {
					}
	        	}
	        }
    	}

        return result;
    }
 
    public void destroySurface(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display,
            EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}

package com.zenlera.lw;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLSurface;

class EGLWindowSurfaceFactory {

    /**
     * Retries every 10 ms while EGL returns no surface.
     * @return the created surface, or null when EGL refuses the window.
     */
    public EGLSurface createWindowSurface( javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display,
            EGLConfig config, Object nativeWindow) {

    	EGLSurface result = null;
    	// Loops until EGL returns a non-null surface. A refused window won't become valid by
    	// retrying, so an exception ends the loop with null.
    	for(;result==null;) {
	        try {
	            result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	        } catch (Throwable t) {
	        	break;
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

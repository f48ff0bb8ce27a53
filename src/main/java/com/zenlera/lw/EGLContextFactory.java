/*
 * Declares a pluggable pair of operations: one creates an EGL context for a display and config,
 * the other destroys a context on that display.
 */
package com.zenlera.lw;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

/**
 * An interface for customizing the eglCreateContext and eglDestroyContext calls.
 */
interface EGLContextFactory {
    EGLContext createContext(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display, EGLConfig eglConfig);
    void destroyContext(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display,
            EGLContext context);
}

package com.zenlera.lw;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * An interface for choosing an EGLConfig configuration from a list of
 * potential configurations.
 */
interface EGLConfigChooser {
    /**
     * Choose a configuration from the list.
     * @param egl the EGL10 for the current display.
     * @param display the current display.
     * @return the chosen configuration.
     */
    EGLConfig chooseConfig(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display);
}

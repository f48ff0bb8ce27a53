package com.zenlera.lw;

import javax.microedition.khronos.opengles.GL;

/**
 * An interface used to wrap a GL interface.
 */
interface GLWrapper {
    /**
     * Wraps a gl interface in another gl interface.
     * @param gl the GL interface to wrap.
     * @return the wrapping GL object.
     */
    GL wrap(GL gl);
}

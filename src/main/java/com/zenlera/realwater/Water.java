/*
 * Wraps native code from the "water" library, loaded when the class is initialized. Every method
 * is synchronized on the instance, so the simulation thread's nextStep never overlaps the GL
 * thread's render, init or texture calls.
 */
package com.zenlera.realwater;

public class Water
{
	public synchronized native void init(int width, int height, boolean is_portrait);
	public synchronized native void changeGridSize(int new_grid_size);
	public synchronized native void initOpenGLResources(int bg_texture_handle, int bg_image_width, int bg_image_height, int env_texture_handle);
	public synchronized native void addRipple(float x, float y, long event_time);
	public synchronized native void nextStep();
	public synchronized native void render();
	public synchronized native void setAutoRipples(boolean enabled);
	public synchronized native void resetSimulation();
	
    static 
    {
    	// Native water simulation and rendering.
        System.loadLibrary("water");
    }
}

/*
 * Steps the shared Water as fast as its framerate limiter allows, starting at 30 per second, until
 * finish sets the volatile flag. The loop checks that flag once per step.
 */
package com.zenlera.realwater;

import com.zenlera.lw.ProgressiveFramerateLimiter;

final class SimulationThread extends Thread {
	private final Water water_;
	private volatile boolean finished_ = false;
	private final ProgressiveFramerateLimiter framerate_limiter_;

	public SimulationThread(Water water) 
	{
		water_ = water;
		framerate_limiter_ = new ProgressiveFramerateLimiter(30);
	}	
	
	public final void setFramerate(int fps)
	{
		framerate_limiter_.setFramerate(fps);
	}
	
	public final void run()
	{
		while (!finished_)
		{
			water_.nextStep();		
			framerate_limiter_.limitFramerate();
		}
	}
	
	public final void finish()
	{
		finished_ = true;
	}
}

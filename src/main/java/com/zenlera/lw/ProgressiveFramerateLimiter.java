/*
 * Paces a render loop to a frame rate and raises that rate gradually rather than all at once.
 * setFramerate applies a lower rate at once, but for a higher rate it records a start rate and a
 * start time and ramps toward the target. limitFramerate moves the ramp forward on each call, then
 * sleeps until one frame's time has passed since prev_frame_time_. reset restarts that frame clock
 * without touching the rate.
 */
package com.zenlera.lw;

//
//		Progressive framerate limiter.
//
//		This makes frame rate will increase slowly
//	from low framerate to target framerate.
//
public final class ProgressiveFramerateLimiter {
	public ProgressiveFramerateLimiter(final int fps) {
		fps_ = fps;
		target_fps_ = fps_;
	}
	//
	public final synchronized void setFramerate(final int fps) {
		final long now = System.currentTimeMillis();
		if( fps != fps_ )
			if( fps < fps_ ) { 
				target_fps_ = fps_ = fps;
			}
			else {
				start_fps_ = fps_;
				target_fps_ = fps;
				adaption_start_ = now;
			}
		prev_frame_time_ = now;
	}
	//
	public final synchronized void reset() {
		prev_frame_time_ = System.currentTimeMillis();
	}
	//
	public final void enableSlicedSleepMode() {
		sliced_sleep_mode_enabled_ = true;
	}
	//
	public final boolean limitFramerate() {
		boolean result = true;
		//	Progressive framerate limiter
		synchronized( this ) {
			if( fps_ < target_fps_ ) {
		        final long currentTimeMillis = System.currentTimeMillis();
				// Linear ramp over adaption_period_ ms: start 10, target 30 and 1000 ms elapsed
				// give (int)(1000/2000f*20+0.5)+10 = 20 fps. At 2000 ms it reaches 30, and the
				// ramp stops because fps_ is no longer below target_fps_.
				fps_ = (int)(Math.min(adaption_period_, (currentTimeMillis - adaption_start_)) / (float)adaption_period_ * (target_fps_ - start_fps_) + 0.5f) + start_fps_;
			}
		}
		//
		final long now = System.currentTimeMillis();
		final long delta = now - prev_frame_time_;
		// A rate of zero or less falls back to one frame per second and avoids dividing by zero.
		final int time_per_frame = fps_ > 0 ? 1000 / fps_ : 1000;
		if( delta < time_per_frame ) {
			long sleep_time = time_per_frame - delta;
			// In sliced mode a wait of 20 ms or more becomes a single 10 ms nap that returns false
			// and leaves prev_frame_time_ as it was. The caller can then call again until the
			// frame is due.
			if( sliced_sleep_mode_enabled_ && sleep_time >= 20L ) {
				sleep_time = 10L;
				result = false;
			}
			//	Limit framerate by sleep.
			try {
				if( sleep_time > 3 )
					Thread.sleep(sleep_time);
				else
					Thread.yield();
			} catch (InterruptedException e) {}
			if( result )
				prev_frame_time_ = System.currentTimeMillis();
		}
		else
			prev_frame_time_ = now;
		//
		return result;
	}
	//
	private long adaption_period_ = 2000;
	private long adaption_start_;
	private int start_fps_;
	private int target_fps_;
	private boolean sliced_sleep_mode_enabled_ = false;
	private volatile int fps_;
	private volatile long prev_frame_time_;
}

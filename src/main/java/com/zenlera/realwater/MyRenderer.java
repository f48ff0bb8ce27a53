/*
 * Drives one wallpaper's GL drawing over a Water object, while a separate SimulationThread steps
 * it. Settings changes arrive from other threads as RendererCommand objects in a concurrent queue.
 * They run on the GL thread at the start of each drawn frame. Surface changes restart the
 * simulation thread with the new size, and pausing stops it. The chosen quality level sets the
 * grid size together with the render and simulation frame rates.
 */
package com.zenlera.realwater;

import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;

import com.zenlera.lw.GLWallpaperService;
import com.zenlera.lw.TextureManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class MyRenderer implements GLWallpaperService.Renderer
{
	private boolean initialized_ = false;
	private TextureManager texture_manager_;
	private String bg_texture_id_;
	/**
	 * Lock-free, so addCommand can be called off the GL thread while onDrawFrame drains the queue.
	 */
	private Queue<RendererCommand> commands_ = new ConcurrentLinkedQueue<RendererCommand>();
	private SimulationThread simulation_thread_ = null;	

	/**
	 * Volatile because onTouchEvent and release read or write it without holding the renderer
	 * lock.
	 */
	private volatile boolean is_visible_ = true;

	private Water water_;

	private int windowWidth_;
	private int windowHeight_;
	
	/**
	 * Replaced by the constructor's changeQuality call.
	 */
	private QualityLevel current_quality_ = kQualityLevels[2];

	private GLWallpaperService.GLEngine engine_;

	public interface RendererCommand
	{
		public void execute(MyRenderer renderer); 
	}
	
	public MyRenderer(Water water, TextureManager texture_manager, String bg_texture_id, int quality, GLWallpaperService.GLEngine engine)
	{
		texture_manager_ = texture_manager;
		water_ = water;
		bg_texture_id_ = bg_texture_id;		
		// water_ must be assigned first, because changeQuality resizes its grid. engine_ is set
		// afterwards, which works only because setFPS does nothing while no simulation thread
		// exists.
		changeQuality(quality);
		
		engine_ = engine;		
	}

	private void stopSimulationThread()
	{
		if (simulation_thread_ != null)
		{
			simulation_thread_.finish();
			try {
				// Waits until the loop sees the finish flag and ends its current step, unless the
				// join is interrupted.
				simulation_thread_.join();
			} catch (InterruptedException e) {
				Log.e("MyRenderer", "stopSimulation exception: " + e.getMessage());
			}
			simulation_thread_ = null;
		}
	}
	
	@Override
	public final synchronized void onDrawFrame(GL10 gl) {
		if (is_visible_)
		{
			// Commands queued while hidden stay queued and run on the first visible frame.
			while (!commands_.isEmpty())
			{
				RendererCommand c = commands_.poll();
				
				c.execute(this);
			}
			
			water_.render();
		}
	}

	@Override
	public final synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		is_visible_ = true;
		
		// onSurfaceCreated follows a new GL context, so textures are reloaded before Water
		// receives their handles.
		texture_manager_.reload();

		TextureManager.TextureEntry bg = getBgTexture();
		
		water_.initOpenGLResources(bg.getTextureHandle(), bg.getWidth(), bg.getHeight(), 			
			texture_manager_.getTextureHandle("env"));
		
		// The first creation keeps the simulation state; each later one resets it.
		if (initialized_)
		{			
			water_.resetSimulation();			
		}
		else
		{
			initialized_ = true;
		}
	}

	@Override
	public final synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		
		if (is_visible_)
		{
			stopSimulationThread();		
			
			Configuration cfg = MyWallpaperService.getConfiguration();
			
			// Without a configuration, the orientation counts as portrait.
			final boolean is_portrait = (cfg != null ? cfg.orientation : Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT;
						
			windowWidth_ = width;
			windowHeight_ = height;

			water_.init(width, height, is_portrait);		
			
			if (simulation_thread_ != null) 
			{
				stopSimulationThread();
			}		

			if (simulation_thread_ == null)
			{
				simulation_thread_ = new SimulationThread(water_);
				simulation_thread_.start();
			}		
			
			// Applied only now because setFPS does nothing until a simulation thread exists.
			setFPS(current_quality_.render_fps_, current_quality_.fps_);
		}
	}
	
	@Override
	public final synchronized void onPause()
	{
		// onResume does not restart the thread; only onSurfaceChanged starts a new one.
		is_visible_ = false;
		stopSimulationThread();
	}

	@Override
	public final synchronized void onResume() {
		is_visible_ = true;		
	}

	public final void release()
	{				
		is_visible_ = false;
		stopSimulationThread();

		water_.resetSimulation();		
	}	
	

	public final void onTouchEvent(MotionEvent event) {
		if (is_visible_ && (water_ != null)) {
			try {
				// Normalizes to 0..1 and then flips both axes. A touch at (270, 480) in a 1080 by
				// 1920 window gives x = y = 0.25 and a ripple at (0.75, 0.75).
				final float x = (event.getX() / windowWidth_);
				final float y = event.getY() / windowHeight_;

				// Reversed x and y because of reverse order of our screen coordinate system vs android one.
				water_.addRipple(1.0f - x, 1.0f - y, event.getEventTime());
			}
			catch (IllegalArgumentException exc)
			{
				// Touches the simulation rejects are ignored.
			}
		}		
	}
	
	private void setFPS(final int render_fps, final int simulation_fps) {
		if (simulation_thread_ != null)
		{
			engine_.setFPS(render_fps);
			simulation_thread_.setFramerate(simulation_fps);
		}		
	}
	
	public final void addCommand(RendererCommand cmd)
	{
		// Callers reuse one instance per command type, and contains uses equals, which those
		// command classes don't override. Repeated changes therefore keep a single pending entry,
		// and it runs with whatever fields it holds when executed.
		if (!commands_.contains(cmd))
		{
			commands_.add(cmd);
		}
	}
	
	private TextureManager.TextureEntry getBgTexture()
	{
		final int handle = texture_manager_.getTextureHandle(bg_texture_id_);			
		TextureManager.TextureEntry result;
		
		// A zero handle for the chosen id falls back to the built-in "leaves" texture.
		if (handle == 0)
		{				
			result = texture_manager_.getTexture("leaves");
		}
		else
		{
			result = texture_manager_.getTexture(bg_texture_id_);
		}		
				
		return result;
	}
	
	public final synchronized void changeBackgroundTexture(final String id)
	{
		// Requests arriving while hidden, or with a null id, are dropped rather than deferred.
		if (is_visible_)			
		{																
			if (id != null)
			{
				bg_texture_id_ = id;

				texture_manager_.reload();					

				final TextureManager.TextureEntry bg = getBgTexture();

				water_.initOpenGLResources(bg.getTextureHandle(), bg.getWidth(), bg.getHeight(), 								
					texture_manager_.getTextureHandle("env"));
			}				
		}				
	}
	
	public final synchronized void changeQuality(final int quality)
	{
		final int level_count = kQualityLevels.length;
		
		// Default will be the middle level if quality is out of range.
		int idx = (quality <= 0) || (quality > level_count) ? ((level_count / 2) + (level_count % 2)) : quality;
		
		current_quality_ = kQualityLevels[idx - 1];
		
		setFPS(current_quality_.render_fps_, current_quality_.fps_);			
		water_.changeGridSize(current_quality_.grid_size_);
	}
	
	public final synchronized void setAutoRipples(boolean enabled)
	{
		water_.setAutoRipples(enabled);
	}
	
    /**
     * Grid sizes 36*36, 40*40 and 46*46 paired with 28, 32 and 36 frames per second, from lowest
     * to highest quality.
     */
    private static final QualityLevel[] kQualityLevels = { 
    	new QualityLevel(36 * 36, 28), 
    	new QualityLevel(40 * 40, 32), 
    	new QualityLevel(46 * 46, 36) 
    };    
}

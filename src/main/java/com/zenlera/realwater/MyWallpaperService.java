/*
 * Runs the live wallpaper service, which owns one Water and one TextureManager and registers the
 * built-in background textures once. Each engine it creates gets its own MyRenderer over those
 * shared objects. Each MyEngine listens to the "real_water_settings" preferences and turns changes
 * into reusable command objects queued on its renderer. A custom background is a file path loaded
 * under the id "__custom_image". If that file is missing when the first engine is built, a thread
 * retries for a while and applies the image once it appears.
 */
package com.zenlera.realwater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import com.zenlera.lw.GLES20Wallpaper;
import com.zenlera.lw.GLWallpaperService;
import com.zenlera.lw.TextureManager;

import java.io.File;

public class MyWallpaperService extends GLES20Wallpaper {    
	final class MyEngine extends GLWallpaperService.GLEngine implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
		private MyRenderer renderer;
		private SharedPreferences preferences_;
		private int screen_width_;
		private int screen_height_;

		public MyEngine(Water water, TextureManager texture_manager)
		{
			super();
			
            final WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            
            final Display display = wm.getDefaultDisplay();
            
            // Captured once here and later used to size custom images, swapped for landscape.
            screen_width_ = display.getWidth();
            screen_height_ = display.getHeight();   
			
            preferences_ = getSharedPreferences("real_water_settings", MODE_PRIVATE);
            
            PreferenceManager.setDefaultValues(getApplicationContext(), "real_water_settings", MODE_PRIVATE, R.xml.prefs, false);
                        
            // Registered only after the defaults are written, so this engine does not react to
            // those writes.
            preferences_.registerOnSharedPreferenceChangeListener(this);
            
            String bg_texture_id = processTextureId(preferences_.getString("settings_bg_image", "leaves"));            
	    	
	    	// A stored 0, which is also the fallback, makes MyRenderer pick its middle quality
	    	// level.
	    	final int quality = preferences_.getInt("settings_quality", 0);
	    	
	    	setEGLContextFactory(new GLES20Wallpaper.ContextFactory());
	        setEGLConfigChooser(kPreferredChooser);
			
	        this.renderer = new MyRenderer(water, texture_manager, bg_texture_id, quality, this);
	        
	        renderer.setAutoRipples(preferences_.getBoolean("settings_auto_ripples", false));
	        	        
	        setRenderer(renderer);
	        // Render continuously.
	        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);		           
	        setTouchEventsEnabled(true);
		}

		@Override
		public final void onTouchEvent(android.view.MotionEvent event)
		{
			renderer.onTouchEvent(event);
		}

		@Override
		public final void onDestroy()
		{
			// Unregistering first stops preference changes from queueing commands for a renderer
			// that is about to be released and cleared.
			preferences_.unregisterOnSharedPreferenceChangeListener(this);
			
			if (renderer != null)
			{
				renderer.release();    		
			}

			this.renderer = null;			
			
			// The image check thread must not reach a destroyed engine.
			if (current_engine_ == this)
				current_engine_ = null;
			
			super.onDestroy();
		}
		
		private String processTextureId(final String texture_id)
		{
			String result = null;
			
			// Null or empty ids fall back to the built-in "leaves".
			if ((texture_id == null) || (texture_id.length() == 0))
			{
				result = "leaves";
			}
			else 
			{				
				if (!isBuiltInBackground(texture_id))
				{
					Configuration cfg = MyWallpaperService.getConfiguration();	            
					
					boolean is_portrait = (cfg != null ? cfg.orientation : Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT;
					
					// Sized to the screen in the current orientation. With 1080 by 1920 captured,
					// portrait gives 1080 by 1920 and landscape gives 1920 by 1080.
					final int width = is_portrait ? screen_width_ : screen_height_;
					final int height = is_portrait ? screen_height_ : screen_width_;
					
					texture_manager_.addExternalTexture("__custom_image", texture_id, width, height);
										
					result = "__custom_image";
				}
				else
				{
					result = texture_id;
				}		
			}	            
	        
	    	return result;
		}
		
		public final void changeBackgroundImage(final String image_id)
		{
			final String id = processTextureId(image_id);
			
			// The shared command is updated in place; if it is still queued, the renderer applies
			// only this latest id.
			change_bg_cmd_.texture_id_ = id;
			
	    	renderer.addCommand(change_bg_cmd_);
		}
		
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{							
			// Each branch writes the new value into the service's shared command and queues it.
			// Keys other than these three are ignored.
			if (key.equals("settings_bg_image"))
			{
				changeBackgroundImage(preferences_.getString(key, null));
			}
			else if (key.equals("settings_quality"))
			{				
				change_quality_cmd_.quality_ = preferences_.getInt("settings_quality", 0);
				renderer.addCommand(change_quality_cmd_);				
			}
			else if (key.equals("settings_auto_ripples"))
			{				
				change_auto_ripples_cmd_.enabled_ = preferences_.getBoolean("settings_auto_ripples", false);
				renderer.addCommand(change_auto_ripples_cmd_);
			}
		}
	}

	final class ChangeAutoRipplesCommand implements MyRenderer.RendererCommand
	{	
		/**
		 * Written by the engine before queueing and read on the GL thread when the command runs.
		 */
		boolean enabled_ = false;
		
		@Override
		public final void execute(MyRenderer renderer)
		{
			renderer.setAutoRipples(enabled_);
		}
	}
	
	final class ChangeQualityCommand implements MyRenderer.RendererCommand
	{								
		/**
		 * Raw preference value; MyRenderer.changeQuality maps out-of-range values to the middle
		 * level.
		 */
		int quality_;
		
		@Override
		public final void execute(MyRenderer renderer)
		{
			renderer.changeQuality(quality_);
		}
	}
	
	final class ChangeBackgroundTextureCommand implements MyRenderer.RendererCommand
	{				
		String texture_id_;
		
		@Override
		public final void execute(MyRenderer renderer)
		{
			renderer.changeBackgroundTexture(texture_id_);
		}
	}
	
	final class DelayedExternalSDImageCheck implements Runnable
	{
		private final MyWallpaperService service_;
		private final String path_;
		
		public DelayedExternalSDImageCheck(MyWallpaperService service, final String image_path)
		{
			service_ = service;
			path_ = image_path;
		}
		
		private volatile boolean stop_ = false;
		
		@Override
		public final void run()
		{
			// Sleeps 2, 4, 8 and then 16 seconds before each check, so the path is watched for
			// about 30 seconds in all. An interrupted sleep skips the doubling for that trial.
			final int kTrialCount = 4;
			
			int wait_mult = 2;
			for (int trial = 0; trial < kTrialCount; ++trial)
			{
				try {
					Thread.sleep(wait_mult * 1000);
					wait_mult <<= 1;
				} catch (InterruptedException e) {
				}
				
				final File file = new File(path_);
				
				final boolean exists = file.exists() && file.isFile();
				
				if (exists)
				{
					// Whichever engine is current at the moment of the find receives the image.
					final MyEngine engine = service_.getEngine();
					
					// With no engine, yet or any more, the found image is not applied, and the loop
					// still ends.
					if (engine != null)
					{
						engine.changeBackgroundImage(path_);
					}
					
					break;
				}	
			}
		}
	}

	public MyWallpaperService() {
		this.water_ = new Water();
		
		this.change_bg_cmd_ = new ChangeBackgroundTextureCommand();
		this.change_quality_cmd_ = new ChangeQualityCommand();
		this.change_auto_ripples_cmd_ = new ChangeAutoRipplesCommand();
		
		// Set on construction so the static getConfiguration can reach resources; it stays null
		// until the service exists.
		instance_ = this;
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		// The flag lives on the service, so textures are registered and the check thread started
		// at most once per service instance. Every call still builds a new engine.
		if (!textures_initialized_)
		{
			texture_manager_ = new TextureManager(getApplicationContext());			
			
			texture_manager_.add(R.drawable.pebbles, "pebbles");
			texture_manager_.add(R.drawable.leaves, "leaves");
			texture_manager_.add(R.drawable.env, "env");
			texture_manager_.add(R.drawable.tiles, "tiles");
			texture_manager_.add(R.drawable.shells, "shells");
			texture_manager_.add(R.drawable.starfish, "starfish");
			texture_manager_.add(R.drawable.coral_reef_1, "coral_reef_1");
			texture_manager_.add(R.drawable.anemone, "anemone");
			texture_manager_.add(R.drawable.shell_b, "shell_b");
			texture_manager_.add(R.drawable.flowers, "flowers");
			
			textures_initialized_ = true;				
			
			SharedPreferences prefs = getSharedPreferences("real_water_settings", MODE_PRIVATE);
			
			final String bg = prefs.getString("settings_bg_image", "leaves");
			
			if (!isBuiltInBackground(bg) && !(new File(bg).exists()))
			{
				// The custom image may be on external storage that isn't mounted yet, 
				// wait for it and reload the image once it shows up.
				new Thread(new DelayedExternalSDImageCheck(this, bg)).start();
			}
		}
		
		// All engines share water_ and texture_manager_, so they drive the same native simulation.
		MyEngine result = new MyEngine(water_, texture_manager_);
		
		current_engine_ = result;

		return result;
	}
	
	private static boolean isBuiltInBackground(final String texture_id)
	{
		final String builtinBackgrounds = "pebbles,leaves,env,tiles,shells,starfish,coral_reef_1,anemone,shell_b,flowers";
		
		// Matches by substring of the comma-joined list, so "shell" counts as built in just as
		// "shells" does.
		return builtinBackgrounds.indexOf(texture_id) != -1;
	}
	
	public final MyEngine getEngine()
	{
		return current_engine_;
	}
	
	static final GLES20Wallpaper.ConfigChooser kPreferredChooser = new GLES20Wallpaper.ConfigChooser(5, 6, 5, 0, 16, 0);
	
	private TextureManager texture_manager_ = null;
	private boolean textures_initialized_ = false;	
	private Water water_ = null;
	
	/**
	 * Volatile because the image check thread reads it while engines are created and destroyed.
	 */
	private volatile MyEngine current_engine_ = null;
	
	/**
	 * One reused instance per command type, shared by every engine; MyRenderer.addCommand relies
	 * on this to avoid queueing duplicates.
	 */
	private ChangeBackgroundTextureCommand change_bg_cmd_;
	private ChangeQualityCommand change_quality_cmd_;
	private ChangeAutoRipplesCommand change_auto_ripples_cmd_;
	
	// Static access to the service so the engine and renderer can read the current configuration.
	private static MyWallpaperService instance_ = null;
	public static Configuration getConfiguration() { return instance_ != null ? instance_.getResources().getConfiguration() : null; }
}

/*
 * Keeps a map from string ids to lazily built OpenGL ES 2.0 textures, each read from an app raw
 * resource or from an image file on disk. add and addExternalTexture only register an entry; the
 * GL name is generated and the image decoded and uploaded the first time getTextureHandle needs
 * it, so that call runs where GL calls are allowed. After upload, a resource image is dropped,
 * while a file image stays in memory so it can be uploaded again without decoding. reload deletes
 * every GL name so that the next request builds the texture anew. TextureImage hides whether the
 * data is a decoded Bitmap or ETC1 data.
 */
package com.zenlera.lw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class TextureManager {
	//
	interface TextureImage {
		void loadFromStream(InputStream stream);
		void release();
		boolean loadToTexture(final int target_texture, final int level /*= 0*/, final int border /*= 0*/);
		int getWidth();
		int getHeight();
	}
	//
	final class BitmapTexture implements TextureImage {
		/**
		 * Null until the constructor or loadFromStream supplies a bitmap; while it is null the
		 * sizes read as 0 and the upload returns false.
		 */
		private Bitmap src_bitmap_ = null;	
		//
		BitmapTexture() {
		}
		//
		BitmapTexture(Bitmap src_bitmap) {
			src_bitmap_ = src_bitmap;
		}
		@Override
		public final void loadFromStream(InputStream stream) {    
			// decodeStream yields null for data it can't decode, which later shows up as a false
			// upload.
			src_bitmap_ = BitmapFactory.decodeStream(stream, null, null);
		}
		//
		@Override
		public final void release() {
			// Recycling frees the pixel memory of the bitmap even when it came in through the
			// constructor, so that bitmap must not be drawn afterwards.
			if( src_bitmap_ != null )
				src_bitmap_.recycle();
			src_bitmap_ = null;
		}
		//
		@Override
		public final boolean loadToTexture(final int target_texture, final int level /*= 0*/, final int border /*= 0*/) {
			boolean is_ok = false;
		    if( src_bitmap_ != null ) {
		    	boolean hasAlpha = false;
			    Bitmap.Config config = src_bitmap_.getConfig();
			    // Only the 4444 and 8888 configs carry alpha; any other config, such as RGB_565,
			    // uploads as GL_RGB.
			    if( config == Bitmap.Config.ARGB_4444 || config == Bitmap.Config.ARGB_8888 )
			    	hasAlpha = true;
		    	
		    	int format;
		    	if( hasAlpha )
		    		format = GLES20.GL_RGBA;
		    	else
		    		format = GLES20.GL_RGB;
		    	
		        try{
					// Uploads into level 0 of the bound texture; an IllegalArgumentException from
					// GLUtils leaves is_ok false.
					GLUtils.texImage2D (GLES20.GL_TEXTURE_2D, 0, format, src_bitmap_, 0);		                	
		        	is_ok = true;
		        } catch( IllegalArgumentException e ) {}
		    }
		    return is_ok;
		}
		@Override
		public final int getWidth() {
			return src_bitmap_ != null ? src_bitmap_.getWidth(): 0;
		}
		@Override
		public final int getHeight() {
			return src_bitmap_ != null ? src_bitmap_.getHeight(): 0;
		}
	};
	//
	final class PKMTexture implements TextureImage {
		/**
		 * Stays null when createTexture throws, so a bad PKM stream becomes a false upload instead
		 * of an exception.
		 */
		private ETC1Util.ETC1Texture src_bitmap_ = null;
		//
		public PKMTexture() {
		}
		//
		@Override
		public final void loadFromStream(InputStream stream) {    
			try {
				src_bitmap_ = ETC1Util.createTexture(stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//
		@Override
		public final void release() {
			src_bitmap_ = null;
		}
		//
		@Override
		public final boolean loadToTexture(final int target_texture, final int level /*= 0*/, final int border /*= 0*/) {
			boolean is_ok = false;
		    // ETC1Util sends the compressed data, or on devices without ETC1 support decodes it to
		    // the GL_RGB 5_6_5 fallback.
		    if( src_bitmap_ != null ) {
	        	//
	        	//	No mipmap at this stage.
	        	//
	    		ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, src_bitmap_);
	        	is_ok = true;
		    }
		    return is_ok;
		}
		
		@Override
		public final int getWidth() {
			return src_bitmap_ != null ? src_bitmap_.getWidth(): 0;
		}
		@Override
		public final int getHeight() {
			return src_bitmap_ != null ? src_bitmap_.getHeight(): 0;
		}
	}
	//
	//
	public final class TextureEntry {
	
		/**
		 * Target size for file textures, rounded up to even in the constructor: 719x1281 becomes
		 * 720x1282.
		 */
		private int desired_width_,desired_height_;
		//
		public String getTextureFilePath() {
			return texture_file_path_;
		}
	
		public TextureEntry(final Context context, final String texture_file_path,int desired_width,int desired_height) {
			context_ =  context;
			texture_file_path_ = texture_file_path;
			desired_width_ = desired_width;
			desired_height_	= desired_height;
			if( desired_width_ % 2 != 0 ) desired_width_++;
			if( desired_height_ % 2 != 0 ) desired_height_++;
		}
	
		private Context context_;
	
		/**
		 * Deletes only the GL name and zeroes the handle. src_bitmap_ stays, so a file texture
		 * uploads again on the next getTextureHandle without decoding.
		 */
		public void releaseHandle() {
	        if( isHandleValid() ) {        
	            int  textures[] = new int[1];
	            textures[0] =  texture_gl_handle_;
	            GLES20.glDeleteTextures(1, textures, 0);
	            texture_gl_handle_ = 0;
	        }        
		}
	
		/**
		 * texture_file_path_ stays null here, and getTextureHandle tests that to choose the
		 * resource path.
		 */
		public TextureEntry(final Context context, int resource_id) {
			context_=  context;
			resource_id_ = resource_id;	
		}
		//
		private int resource_id_ = -1;
		/**
		 * Zero means no texture, since glGenTextures never hands out name 0.
		 */
		private int texture_gl_handle_ = 0;
		private TextureImage src_bitmap_ = null;
		private boolean repeat_texture_ = false;
		/**
		 * Nothing sets this to false, so resources are always read as ETC1 PKM data.
		 */
		private boolean is_compressed_	= true;
		private String texture_file_path_ = null;
		private int width_, height_;
		//
		public int getWidth() {
			return width_;
		}
		public int getHeight() {
			return height_;
		}
		private boolean isHandleValid() {
			return texture_gl_handle_ != 0;
		}
		
		/**
		 * Reports true once the stream has been read, even if decoding produced nothing; only a
		 * failed close reports false. An empty image is caught later by the upload step.
		 */
		private boolean loadBitmapFromResource() {
			boolean is_ok;
	        InputStream stream =  context_.getResources().openRawResource(resource_id_);    
	        try{
	        	TextureImage texture_image;
	        	if (is_compressed_){ 
	        		texture_image = new PKMTexture();
	        	}
	        	else{
	        		texture_image = new BitmapTexture();
	        	}
	        	texture_image.loadFromStream(stream);        
	        	src_bitmap_ = texture_image;
	        	is_ok = true;
	        }
	        finally{    
	            try {    
	            	stream.close();
	            } 
	            catch( IOException e ) {
	    	    	is_ok = false;
	            }
	        }
	        return is_ok;
		}
		/**
		 * Decodes in two passes over the file. The first pass reads only the bounds in order to
		 * choose the power-of-two inSampleSize, and the second reads the pixels. Returns null on
		 * an IOException or a failed decode.
		 */
		private Bitmap decodeFile(String texture_file_path,int max_allocation_byte_size) {
			Bitmap bmp_decoded = null;
			
	        try {
	            //Decode bitmap size before reading
	            BitmapFactory.Options option_bounds = new BitmapFactory.Options();
	            option_bounds.inJustDecodeBounds = true;
	            
	            FileInputStream stream_decoder = new FileInputStream(texture_file_path);
	            BitmapFactory.decodeStream(stream_decoder,null,option_bounds);
	            stream_decoder.close();
	            
	            //Find the correct scale value. 
	            int width_tmp = option_bounds.outWidth,height_tmp = option_bounds.outHeight, scale=1;
	            	            
	            // Scale doubles, as the decoder rounds it down to a power of two, until
	            // w/scale * h/scale * 4 bytes fits the budget; e.g. 4000x3000
	            // with 3145728 bytes needs scale 4 (1000*750*4 = 3000000).
	            while( (width_tmp/scale*(height_tmp /scale)) << 2 > max_allocation_byte_size ) { 
	            	scale <<= 1;          	
	            } 
	            //Decode with inSampleSize
	            BitmapFactory.Options option_texture = new BitmapFactory.Options();
	            
	            option_texture.inSampleSize=scale;
	            // The first pass used up its stream, so the pixels need a freshly opened one.
	            stream_decoder = new FileInputStream(texture_file_path);
	            bmp_decoded = BitmapFactory.decodeStream(stream_decoder, null, option_texture);
	            stream_decoder.close();
	        } catch (IOException e) {}
	        return bmp_decoded;
	    }

		/**
		 * On the first call, or after releaseHandle, generates and binds a name, sets linear
		 * filtering and edge clamping, gets the source image and uploads it. Returns the handle,
		 * or 0 after any failure; the texture is left bound.
		 */
		public int getTextureHandle() {
			boolean is_ok = true;
	    	if( ! isHandleValid() ) {    		
		        int[] textures = new int[1];
		        GLES20.glGenTextures(1, textures, 0);	            
		        texture_gl_handle_ = textures[0];
		        
		        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, texture_gl_handle_);
		        GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		        GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		        GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		        GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);	        
		        // A file image kept from an earlier upload skips decoding and goes straight to the
		        // upload.
		        if( src_bitmap_ == null )
		        	if( texture_file_path_ != null ) {
		        		//
			        	int height = desired_height_;
			        	int	width	= desired_width_;  
			        	// Budget is twice the 4-byte size of the desired area, capped at 3145728
			        	// bytes: 720x1280 gives min(3145728, 7372800) = 3145728, and 200x200 gives
			        	// 320000.
			        	int est_max_allocation_byte_size = Math.min(3145728,4 * width * height << 1);
			        	
			        	//
						Bitmap bmp_decoded = decodeFile(texture_file_path_,est_max_allocation_byte_size);
			        	
			        	if( bmp_decoded == null )
			        		is_ok = false;
			        	else {
			        		int w = bmp_decoded.getWidth();
			        		int h = bmp_decoded.getHeight();   

			        		Log.i("loadBitampFromFile",String.format("Src. image size: (%d,  %d)",w,h));
			 
				            // Crops to the desired aspect ratio rather than scaling, so the
				            // texture keeps the decoded resolution.
				            if( w != width || h != height ) {

				            	double aspect_ratio = (double)width / height;
				            	double image_aspect_ratio = (double)w / h;
				            	int crop_x,crop_y;
					            				            	
				            	// Example: desired 720x1280 (0.5625) and decoded 1000x750 (1.33)
				            	// take the else branch. crop_y = 750 and crop_x = (int)(421.875) =
				            	// 421, made even as 422; then l = 289 and t = 0.
				            	if(aspect_ratio > image_aspect_ratio) {
				            		crop_x = w;
				            		crop_y = (int)(w / aspect_ratio + .5);
				            	}
				            	else {
				            		crop_y = h;
				            		crop_x = (int)(aspect_ratio * h);
				            	}            	

				            	//	Even size
				            	if( crop_x % 2 != 0 )
				            		if( crop_x < w ) crop_x++;
				            		else crop_x--;
				            	// An odd size grows by one while it is inside the image, and
				            	// otherwise shrinks by one, so the crop never exceeds w or h.
				            	if( crop_y % 2 != 0 )
				            		if( crop_y < h ) crop_y++;
				            		else crop_y--;
				            	
								//	Crop around the center.
					        	int l = (w - crop_x) / 2;
					        	int t =	(h - crop_y) / 2;
				                
					        	Log.i("loadBitampFromFile",String.format("Scale. image size: (%d,  %d), (l,t) = (%d, %d)",crop_x,crop_y,l,t));

					        	bmp_decoded = Bitmap.createBitmap(bmp_decoded,
					        			 l, t, crop_x, crop_y); 			        	 				                    
				            }
				        	if( bmp_decoded != null ) {
				        		src_bitmap_ = new BitmapTexture(bmp_decoded);
				        	}
				        	else
				        		is_ok = false;
			        	}
		        	}
		        	else
		        		is_ok = loadBitmapFromResource();
		        
	        	// width_ and height_ record the uploaded image's size, which for files is the
	        	// cropped decode and not the desired size.
	        	if( is_ok ) {
	                width_ = src_bitmap_.getWidth(); 
	                height_ = src_bitmap_.getHeight();
	                
	                is_ok = src_bitmap_.loadToTexture(GLES20.GL_TEXTURE_2D,0,0);
	                //	Keep the source image only for file textures that were loaded.
	                if( !is_ok || texture_file_path_ == null ) {
	                	src_bitmap_.release();
	                	src_bitmap_ = null;
	                }
	                // A failed upload lets the handle go too, so the next call loads again.
	                if( !is_ok )
	                	releaseHandle();
	        	}
	        	else {
					// Reached when the file decode or cropping produced nothing, or the resource
					// stream failed to close; deleting the name makes the method return 0.
					Log.e("TextureEntry", "No source bitmap!");
	            	releaseHandle();
					is_ok = false;
	        	}        
	        	
	        	//
				if( is_ok ) {
					// glGetError also clears the pending error flag. An error fails the load like
					// above.
					int error_code = GLES20.glGetError();
					if( error_code !=  GLES20.GL_NO_ERROR ) {
						Log.e("TextureEntry", "Texture Load GLError: " + error_code);
						releaseHandle();
					}
				}
				//
		    }
	    	// Any failure above went through releaseHandle, so this is 0 then.
	    	return texture_gl_handle_;
		}
		//
		public void release() {    
			// Drops both the source image and the GL name, so the next getTextureHandle has to
			// load from scratch.
			Log.e("TextureEntry","releasing(): resource_id: " + resource_id_ + " path: " + texture_file_path_ );
	        if( src_bitmap_ != null ) {
	        	src_bitmap_.release();
	        	src_bitmap_ = null;
	        }        
	        releaseHandle();
		}        
	}
	//
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	private Context context_;
	/**
	 * Read and changed only inside this manager's synchronized methods; an entry returned by
	 * getTexture is used outside that lock.
	 */
	private HashMap<String,TextureEntry>	texture_map_;
	//
	public TextureManager(final Context context) {
		context_ = context;
		texture_map_ = new HashMap<String,TextureEntry>();
		sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}
	//
	public final synchronized void reload() {
		// Only deletes names; nothing uploads again until getTextureHandle is called for each id.
		for( TextureEntry e:   texture_map_.values() )
			e.releaseHandle();
	}
	public final synchronized int getTextureHandle(final String texture_id) {
		//
		final TextureEntry e = texture_map_.get(texture_id);
		// An unknown id returns 0, the same as a failed load.
		return e != null? e.getTextureHandle(): 0;
	}
	public final synchronized TextureEntry getTexture(final String texture_id) {
		//
		return texture_map_.get(texture_id);
	}
	public final synchronized void add( int resource_id,final String texture_id) {
		// The first registration for an id wins; a later add with another resource is ignored.
		if( ! texture_map_.containsKey(texture_id) )
			texture_map_.put(texture_id, new TextureEntry(context_,resource_id));
	}
	//
	//
	//	Add texture from an image file
	//
	public final synchronized void addExternalTexture (final String texture_id, final String texture_file_path, int reserved_width, int reserved_height) {
		// Unlike add, this always installs a new entry, so even the same id and path discards the
		// kept image and forces a fresh decode. Releasing the old entry calls glDeleteTextures
		// when it had a name.
		final TextureEntry e = texture_map_.get(texture_id);
			
		if( e != null ) {
			//
			//	Texture id now refers to a different file.
			//
			if( ! texture_file_path.equals(e.getTextureFilePath()) ) {
				//	
				texture_map_.remove(texture_id);
			}
			// The entry is replaced either way, so it lets its texture and image go.
			e.release();
		}		
		// The reserved size becomes the desired size, which decides both the memory budget and the
		// crop ratio.
		texture_map_.put(texture_id, new TextureEntry(context_,texture_file_path,reserved_width,reserved_height));		
	}
}

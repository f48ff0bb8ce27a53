/*
 * Builds the settings screen from the prefs resource, stored in the "real_water_settings" file
 * that the wallpaper engine also opens. The about entry opens AboutDialog. The custom image entry
 * starts the system image picker. onActivityResult then turns the picked content Uri into a file
 * path through the MediaStore DATA column and saves it under "settings_bg_image", the key the
 * engine's preference listener turns into a background change.
 */
package com.zenlera.realwater;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

public class MyPreferencesActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set before addPreferencesFromResource so the inflated preferences read and write this
		// named file, which the wallpaper service opens, rather than the default file.
		getPreferenceManager().setSharedPreferencesName("real_water_settings");    
		addPreferencesFromResource(R.xml.prefs);
		
		Preference mypref = findPreference("settings_about");
		
		mypref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public final boolean onPreferenceClick(Preference preference) { 	        	
	        	AboutDialog dlg = new AboutDialog(MyPreferencesActivity.this);
	        	dlg.show();	        		           
	            return true;
	        }
		});
		
		mypref = findPreference("settings_custom_image");
		mypref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public final boolean onPreferenceClick(Preference preference) { 	        	                     
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // The request code comes back in onActivityResult, which acts on this value only.
                startActivityForResult(i, RESULT_LOAD_IMAGE);    	        		           
	            return true;
	        }
		});
	}
		
    static final private int RESULT_LOAD_IMAGE = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    	
    	switch(requestCode) { 
            case RESULT_LOAD_IMAGE:
                // A cancelled pick returns another result code and leaves the stored setting
                // untouched.
                if (resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
 
                    Cursor cursor = null;
                    try
                    {
                    	// A null cursor or an empty result throws a RuntimeException. It is logged
                    	// below, the cursor closed, and the stored image path stays unchanged.
                    	cursor = getContentResolver().query(selectedImage,
                    			filePathColumn, null, null, null);
                    	cursor.moveToFirst();

                    	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    	String filePath = cursor.getString(columnIndex);
                    	// Closed before the preference writes, since only the path string is
                    	// needed from here on.
                    	cursor.close();
                    	
                    	// With readAgain false, the defaults from the prefs resource are written
                    	// only if they were never applied, so values the user already chose are
                    	// kept.
                    	PreferenceManager.setDefaultValues(getApplicationContext(), "real_water_settings", MODE_PRIVATE, R.xml.prefs, false);
                    	
                		SharedPreferences prefs = getSharedPreferences("real_water_settings", MODE_PRIVATE);
                		
                		SharedPreferences.Editor editor = prefs.edit();

                		editor.putString("settings_bg_image", filePath);
                		
                		// commit writes synchronously and notifies listeners registered on this
                		// preferences file.
                		editor.commit();
                    }
                    catch (RuntimeException exc)
                    {
                    	Log.e("MyPreferences activity", "Error while getting path to custom image: " + exc);
                    	if (cursor != null)
                    		cursor.close();
                    }
                }
       }
    }
}

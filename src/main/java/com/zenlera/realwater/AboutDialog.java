/*
 * Shows the about layout in a dialog with no title bar, which its close button dismisses.
 */
package com.zenlera.realwater;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public final class AboutDialog extends Dialog {
	public AboutDialog(Context srcContext)
	{
		super(srcContext);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_dialog);
		Button close_button = findViewById(R.id.button_close);

		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}	
		});
	}
}

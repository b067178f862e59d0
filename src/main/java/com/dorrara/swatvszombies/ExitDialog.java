/*
 * Borderless dialog that shows R.layout.dialog in a window with a transparent background.
 */
package com.dorrara.swatvszombies;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

public class ExitDialog extends Dialog {

	public ExitDialog(Context context) {
		super(context);

		AlertFinishiView(context);

	}

	public void AlertFinishiView(Context context) {

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		Window dialogwindow = getWindow();
		dialogwindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}

	public void setADBanner(ImageView banner) {
		ImageView imgCom = findViewById(R.id.ImageView01);
	}
}

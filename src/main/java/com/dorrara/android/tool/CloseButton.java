/*
 * Draws a 40 dp dark oval button labelled "Close" in 9 sp white text with no padding. Its size is
 * set as RelativeLayout params.
 */
package com.dorrara.android.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;

/** The close button laid over an ad: a dark round button with the word "Close". */
public class CloseButton extends Button {
	private static final int SIZE_DP = 40;

	public CloseButton(Context context) {
		super(context);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(Color.rgb(40, 40, 40));
		setBackground(shape);
		setText("Close");
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		setPadding(0, 0, 0, 0);
		setLayoutParams(new RelativeLayout.LayoutParams(dp2px(SIZE_DP), dp2px(SIZE_DP)));
	}

	/**
	 * Scales by the screen density and rounds: 40 dp becomes 80 px at density 2.0 and 60 px at
	 * 1.5.
	 */
	public int dp2px(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
}

/*
 * Animation that grows or shrinks a view's layout height between 0 and the height it had when the
 * animation was built. The constructor records that height and, for OPEN, collapses the view to 0
 * and makes it visible. applyTransformation then scales the height on each frame and fixes the
 * final state on the last one. mScreenHeight and mBannerHeight are stored and logged but do not
 * affect the height.
 */
package com.dorrara.swatvszombies;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ExpandCollapseAnimation extends Animation 
{
	/**
	 * Not final; the constructor and applyTransformation compare mType with them, and any value
	 * other than OPEN behaves as CLOSE.
	 */
	public static int OPEN = 0;
	public static int CLOSE = 1;
	
	private View mAnimatedView;
	private int mEndHeight;
	private int mType;
	private int mScreenHeight = 0;
	private int mBannerHeight = 0;
	
	public ExpandCollapseAnimation(View view, int duration, int screenHeight, int bannerHeight, int type) 
	{
		setDuration(duration);
		mAnimatedView = view;
		// mEndHeight must be a concrete pixel height; a MATCH_PARENT or WRAP_CONTENT value would
		// be scaled as its negative constant.
		mEndHeight = mAnimatedView.getLayoutParams().height;
		mType = type;
		
		mScreenHeight = screenHeight;
		mBannerHeight = bannerHeight;
		
		if(mType == OPEN) {
			mAnimatedView.getLayoutParams().height = 0;
			mAnimatedView.setVisibility(View.VISIBLE);
		}
		
		System.out.println("COCOS2DX : ExpandCollapseAnimation mEndHeight= " + mEndHeight + " / mBannerHeight=" + mBannerHeight);
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) 
    {   
        super.applyTransformation(interpolatedTime, t);
        // For mEndHeight 200 at time 0.25, OPEN gives 200 × 0.25 = 50 and CLOSE gives 200 − 50 =
        // 150.
        if (interpolatedTime < 1.0f) 
        {    
            if(mType == OPEN)  {
            	mAnimatedView.getLayoutParams().height =(int) (mEndHeight * interpolatedTime);
            	
            	System.out.println("COCOS2DX : OPEN ExpandCollapseAnimation mAnimatedView.getLayoutParams().height= " + mAnimatedView.getLayoutParams().height);
            }
            else
            {
            	mAnimatedView.getLayoutParams().height = mEndHeight - (int) (mEndHeight * interpolatedTime);
            	
            	System.out.println("COCOS2DX : CLOSE ExpandCollapseAnimation mAnimatedView.getLayoutParams().height= " + mAnimatedView.getLayoutParams().height);
            }
        	// Changing layout params has no effect until requestLayout is called.
        	mAnimatedView.requestLayout();
        } 
        else 
        {    
            if(mType == OPEN)
            {
            	mAnimatedView.getLayoutParams().height = mEndHeight;
            	mAnimatedView.requestLayout();
            	
            	System.out.println("COCOS2DX : OPEN else height= " + mAnimatedView.getLayoutParams().height);
            }
            else
            {
            	// At the end of CLOSE the view is GONE with height 0, then its height is set back
            	// to mEndHeight so a later OPEN animation reads the full height again.
            	mAnimatedView.getLayoutParams().height = 0; 
            	mAnimatedView.setVisibility(View.GONE);
            	mAnimatedView.requestLayout();
            	
            	// Restore the original height for the next open
            	mAnimatedView.getLayoutParams().height = mEndHeight;
            	System.out.println("COCOS2DX : Close else height= " + mAnimatedView.getLayoutParams().height);
            }
        }
    }
}

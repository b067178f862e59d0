/*
 * Shows a web-hosted popup ad in a translucent, title-less dialog. The constructor builds the
 * request URL from the game id and a screen-density bucket, lays out a square WebView with a close
 * button on its top-left corner, and starts loading. When the page finishes, MyWebViewClient asks
 * the page for its haveAd value through the HTMLOUT JavaScript bridge and marks loading as done.
 * MyJavaScriptInterface then records whether display is allowed and, if auto-show or a pending
 * showAd(true) is set, calls show on the UI thread. show proceeds only when online and allowed, so
 * setAutoShow, showAd and the page's answer together decide when the dialog appears.
 */
package com.dorrara.android.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dorrara.android.tool.CloseButton;

@SuppressLint("SetJavaScriptEnabled")
 public class InterstitialAd extends Dialog{
	 	WebView mWebView;
	 	/**
	 	 * Defaults to true, so the dialog opens by itself once the page reports an ad, unless
	 	 * setAutoShow(false) is called before that.
	 	 */
	 	private boolean mAutoShow = true;
	 	/**
	 	 * Set by showAd. It lets a showAd(true) made before loading finished still show the ad
	 	 * once the page reports back.
	 	 */
	 	private boolean mShowing = false;		
		private static final String TAG = "Dorrara Popup Ad";
		/**
		 * Becomes true in onPageFinished. showAd(true) opens nothing until then.
		 */
		private boolean mIsAdLoadFinish = false;
		private int mSize;
		/**
		 * Set only from the page's answer, and show refuses to open the dialog while it is false.
		 */
		private boolean serverDisplayAd = false;
		private Context mContext;
	 
		@SuppressLint("SetJavaScriptEnabled")
	    public InterstitialAd(Context context, String requestURL,String GameID)
	    {
	        super(context, android.R.style.Theme_Translucent);
	        // Set no title for this dialog
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
	        
	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        display.getMetrics(displaymetrics);
	        
	        mContext = context;
			// Maps densityDpi to the bucket sent as width: up to 160 gives mdpi, up to 240 gives
			// hdpi, and anything higher gives xhdpi. For example 320 dpi sends width=xhdpi.
			String dpi = (displaymetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) ? "mdpi" : (displaymetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) ? "hdpi" : "xhdpi" ;
		
			Bundle params = new Bundle();
			
			params.putString("game_id", GameID);
			params.putString("device", "android");
			params.putString("width", dpi);
			
			// The ? is appended unconditionally, so the caller's URL must not already carry a
			// query.
			requestURL += "?" + com.dorrara.android.Util.encodeUrl(params);
	        
	        float popup =250;
	        float density =  context.getResources().getDisplayMetrics().density; 
	        // Converts 250 dp to pixels and truncates, so density 1.5 gives 375 px. The WebView is
	        // this size, square and centred.
	        int size = (int)(popup * density);
	        
	       
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
	                  ViewGroup.LayoutParams.WRAP_CONTENT,
	                  ViewGroup.LayoutParams.WRAP_CONTENT); 
	        
	            RelativeLayout layout1 = new RelativeLayout(context);
	            layout1.setLayoutParams(layoutParams);
	            layout1.setPadding(0,0,0,0);
	            RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
	                       size,size);
	            param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
	            param1.addRule(RelativeLayout.CENTER_VERTICAL);
	      		  mWebView= new WebView(context);
	                // The id lets the close button's ALIGN_TOP and ALIGN_LEFT rules reference the
	                // WebView within the RelativeLayout.
	                mWebView.setId(1234);
	                mWebView.setLayoutParams(param1);
	                mWebView.getSettings().setJavaScriptEnabled(true);
	                // Exposes MyJavaScriptInterface to page scripts as window.HTMLOUT.
	                // onPageFinished calls it to learn whether an ad exists.
	                mWebView.addJavascriptInterface(new MyJavaScriptInterface(),"HTMLOUT" );
	                mWebView.setVerticalScrollBarEnabled(false);
	                mWebView.setHorizontalScrollBarEnabled(false);
	                mWebView.setBackgroundColor(Color.WHITE);
	                mWebView.setWebViewClient(new MyWebViewClient());
	                
	                final CloseButton btn = new CloseButton(context);
	                // The cast requires the button to already carry RelativeLayout.LayoutParams,
	                // or it throws ClassCastException.
	                RelativeLayout.LayoutParams btn_param = (RelativeLayout.LayoutParams) btn.getLayoutParams();
	                // Negative margins pull the button 15 dp up and left so it overlaps the
	                // WebView's corner.
	                btn_param.setMargins(btn.dp2px(-15), btn.dp2px(-15), 0, 0);
	                btn_param.addRule(RelativeLayout.ALIGN_TOP, mWebView.getId());
	                btn_param.addRule(RelativeLayout.ALIGN_LEFT, mWebView.getId());
	                btn.setLayoutParams(btn_param);
	                btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mWebView.stopLoading();
							InterstitialAd.this.dismiss();						
						}
	                });
	                
	          layout1.addView(mWebView);
	          // Added after the WebView so the button draws on top of it.
	          layout1.addView(btn);
	          this.setContentView(layout1);
	          mWebView.loadUrl(requestURL);
	    }
	    
	    public void setAutoShow(boolean autoShow){
	    	this.setAuthShow(autoShow);
	    }

		public void setAuthShow(boolean autoShow) {
			this.mAutoShow = autoShow;
		}

		/**
		 * Stores the request in mShowing, then shows at once only if the page has finished
		 * loading. Passing false hides the dialog regardless of loading. An early show request is
		 * honoured later by showHTML.
		 */
		public void showAd(boolean isShow) {
			this.mShowing = isShow;
			com.dorrara.android.Util.log("mIsAdLoadFinish", ""+mIsAdLoadFinish);
			if(isShow){
		    	if(mIsAdLoadFinish){
		    		show();
		    	}
		    }
		    else{
		    	hide();
		    }
		}
		
		@Override
		public void show(){
			// Skips super.show when offline or when the page has not allowed an ad, so callers may
			// call it at any time.
			if(com.dorrara.android.Util.isOnline(mContext)){
				if(serverDisplayAd){
					super.show();
				}
			}else{
				com.dorrara.android.Util.log(TAG, "No Network connection for user");
			}
		}
	
	    class MyJavaScriptInterface
		{
			

			/**
			 * Page JavaScript calls this on a non-UI thread, hence the runOnUiThread hop, which
			 * also requires mContext to be an Activity. Any value other than the string "false"
			 * allows display.
			 */
			public void showHTML(String haveAd)
		    {
		        com.dorrara.android.Util.log(TAG, haveAd);
		       if(!haveAd.equals("false")){
		    	   serverDisplayAd = true;
		       }else{
		    	   Log.i(TAG, "The AD is hidden by server.");
		       }
		        if(mAutoShow||mShowing){
		        	((Activity) mContext).runOnUiThread(new Runnable() {
		                public void run() {
		                	show();
		                }
		            });
		        	
		            com.dorrara.android.Util.log(TAG, "show");
		        }
		    }
				   

		}
		
	
	    /**
	     * Keeps the ad page inside the dialog but sends every later navigation, such as a tapped
	     * link, to an external app through ACTION_VIEW. Returning true stops the WebView from
	     * loading it itself.
	     */
	    class MyWebViewClient extends WebViewClient {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
		            // open every link outside the dialog
		            Uri uri = Uri.parse(url);
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(uri);
		            try {
		            	getContext().startActivity(intent);
		            } catch (ActivityNotFoundException e) {
		            	com.dorrara.android.Util.log(TAG, "no app opens " + url);
		            }
		            return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				com.dorrara.android.Util.log(TAG, "page started "+url);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				com.dorrara.android.Util.log(TAG, "page finish");
				// Reads the page's global haveAd, converted to a string, and passes it back
				// through the HTMLOUT bridge to showHTML.
				mWebView.loadUrl("javascript:window.HTMLOUT.showHTML(''+haveAd);");
				mIsAdLoadFinish=true;
			}
			
	    }
	    
    }

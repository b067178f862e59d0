/*
 * Shows a full-screen, translucent dialog with an app list served as a web page. The constructor
 * puts a centred spinner under a transparent WebView and loads apiLocation with language, package
 * name, device, platform and publisher parameters. When the page finishes, MyWebViewClient hides
 * the spinner and calls two HTMLOUT bridge methods. showHTML records whether the page reported its
 * content loaded and opens the dialog on the UI thread; hideDialog then hides it with a network
 * toast if that report was not "true". setPlatForm changes the platform parameter and reloads the
 * same page.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrara.android.language.MText;

public class MoreApp extends Dialog {
	private static final String TAG = "MoreApp";
	private WebView mWebView;
	private Context mContext;
	/**
	 * Set only when the page reports "true". It decides whether show reveals the WebView and
	 * whether hideDialog closes the dialog.
	 */
	private boolean serverLoadFinish = false;
	private ProgressBar mBar;
	/**
	 * Sent with the first load. setPlatForm replaces it and reloads.
	 */
	private String mPlatform = PLATFORM_GOOGLEPLAY;
	private String mApiLocation;
	/**
	 * The same Bundle as the first request, kept so setPlatForm can change one key and rebuild the
	 * URL.
	 */
	private Bundle mParams;
	
	public static final String PLATFORM_GOOGLEPLAY = "googleplay";
	public static final String PLATFORM_TW_MOBILE = "tw_mobile";

	@SuppressLint("SetJavaScriptEnabled")
	public MoreApp(Context context, String lang,String apiLocation) {
		super(context, android.R.style.Theme_Translucent);
        // Set no title for this dialog
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContext = context;
        
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT); 

          RelativeLayout layout1 = new RelativeLayout(context);
          layout1.setLayoutParams(layoutParams);
          layout1.setPadding(0,0,0,0);
          
          RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
         param2.addRule(RelativeLayout.CENTER_IN_PARENT);
         mBar = new ProgressBar(context);
         mBar.setLayoutParams(param2);
         // Added before the WebView, so it sits beneath the transparent WebView until
         // onPageFinished hides it.
         layout1.addView(mBar);

          RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT,android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
          mWebView= new WebView(context);
          mWebView.setLayoutParams(param1);
          mWebView.getSettings().setJavaScriptEnabled(true);
          mWebView.addJavascriptInterface(new MyJavaScriptInterface(),"HTMLOUT" );
          mWebView.setBackgroundColor(Color.TRANSPARENT);
          mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
          mWebView.setWebViewClient(new MyWebViewClient());
          
          
          Bundle params = new Bundle();
          
          params.putString("lang", lang);
          // The host app's package name identifies the calling app in the request.
          params.putString("app_id", context.getPackageName());
          params.putString("device", "android");
          params.putString("platform", mPlatform);
          params.putString("publisher", "dorrara");
          
          mWebView.loadUrl(apiLocation + "?" + com.dorrara.android.Util.encodeUrl(params));
          mApiLocation = apiLocation;
          mParams = params;
          layout1.addView(mWebView);
          this.setContentView(layout1);
	}
	
	/**
	 * Reloads the page with the new platform. Each finished load runs both bridge calls again, so
	 * the dialog may reopen.
	 */
	public void setPlatForm(String platform){
		this.mPlatform = platform;
		mParams.putString("platform", mPlatform);
		mWebView.loadUrl(mApiLocation + "?" + com.dorrara.android.Util.encodeUrl(mParams));
	}
	
	/**
	 * When online it always opens the dialog, but shows the WebView only after the content
	 * reported loaded. Until then only the spinner or an empty backdrop is visible.
	 */
	@Override
	public void show(){
		if(com.dorrara.android.Util.isOnline(mContext)){
			if(serverLoadFinish){
				mWebView.setVisibility(View.VISIBLE);
			}
			else{
				mWebView.setVisibility(View.GONE);
			}
			super.show();
			
			
		}
		else{
			com.dorrara.android.Util.log("DorraraMoreGame", "No Network connection for user");
		}
	}
	
	class MyJavaScriptInterface
	{
		/**
		 * Page script runs this after showHTML. If the content did not report loaded, it shows the
		 * MText network message as a toast and hides the dialog on the UI thread, which requires
		 * mContext to be an Activity.
		 */
		public void hideDialog(){
			if(!serverLoadFinish){
				((Activity) mContext).runOnUiThread(new Runnable() {
	                public void run() {
	                	Toast.makeText(mContext, MText.getText("Network Problem! Please try again later!"), Toast.LENGTH_SHORT).show();
	                	MoreApp.this.hide();
	                }
	            });
			}
		}
		/**
		 * Called on a non-UI thread. Only the exact string "true" sets serverLoadFinish, yet show
		 * is posted in every case, so the dialog opens either way.
		 */
		public void showHTML(String serverLoaded)
	    {
	    	com.dorrara.android.Util.log(TAG, "run javascript function");
	       if(serverLoaded.equals("true")){
	    	   serverLoadFinish = true;
	       }else{
	    	   Log.i(TAG, "The Server didn't load!");
	       }
	        com.dorrara.android.Util.log(TAG, serverLoaded);
	        ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                	show();
                }
            });
	        com.dorrara.android.Util.log(TAG, "show");
	    }

	}
	
	class MyWebViewClient extends WebViewClient {

		/**
		 * Every navigation after the initial load opens outside through ACTION_VIEW. Returning
		 * true keeps the WebView on the list page.
		 */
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
			com.dorrara.android.Util.log(TAG, "page finished "+url);
			mBar.setVisibility(View.GONE);
			// Reads the page's global serverLoaded as a string and hands it to showHTML. It then
			// queues hideDialog, which closes the dialog if that value was not "true".
			mWebView.loadUrl("javascript:window.HTMLOUT.showHTML(''+serverLoaded);");
			mWebView.loadUrl("javascript:window.HTMLOUT.hideDialog();");
		}
		
    }
}

/*
 * Runs an Android game SDK client session: it builds API URLs from a base host, an optional locale
 * segment and an action path, opens web dialogs for login, settings and social sharing, and starts
 * payment and code-redeem flows. Login results arrive either through the authorize dialog
 * callbacks or through authorizeCallback from an activity result, and both reach saveSessionValue,
 * which fills the session fields, writes them to a private SharedPreferences file and starts a
 * DataCollection. Constructing with an activity also fetches payment list and product-detail JSON,
 * which is cached for 24 hours in a second preferences file. The sandbox switches are static, so
 * they apply to every instance in the process. Dialog callbacks forward through the single
 * mDialogListener field, so a newer dialog call replaces the listener that earlier pending
 * callbacks report to.
 */
package com.dorrara.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dorrara.android.ad.InterstitialAd;
import com.dorrara.android.ad.MoreApp;
import com.dorrara.android.language.MText;
import com.dorrara.android.payment.GooglePlayInAppBillingHelper;
import com.dorrara.android.payment.Payment;
import com.dorrara.android.payment.chooser.PaymentOption;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Dorrara {    
    private static final String TAG = "Dorrara";
    private static final String SHAREDPREF_KEY = "DORRARA_SHAREDPREF_KEY";
    
    /**
     * User type codes are kept as strings. isGuest compares against USER_TYPE_GUEST, and
     * feedDialog and appRequestsDialog use USER_TYPE_FB to decide whether the token-bearing dialog
     * endpoint is used.
     */
    static final String USER_TYPE_GUEST = "0";
    static final String USER_TYPE_NO_SNS = "1";
    static final String USER_TYPE_FB = "2";
    static final String USER_TYPE_OTHER_SNS = "3";
    
    /**
     * getBaseUrl picks one of these two hosts from the static sandBox flag, and getApiUrl appends
     * the locale and one of the relative action paths below.
     */
    public static final String BASE_URL = "https://api.gamesdk.example/";
    public static final String BASE_URL_SANDBOX = "https://devel-api.gamesdk.example/";
    
    public static final String DIALOG_ONLY_URL = "sns/dialogOnly";
    public static final String DIALOG_URL = "sns/dialog";
    public static final String AUTHORIZE_URL = "sns/login";
    public static final String REFRESH_TOKEN_URL = "sns/refreshtoken";
    public static final String BACKENDFEED_URL = "sns/backendFeed";
    public static final String PROFILE_URL = "sns/me";
    public static final String FRIEND_URL = "sns/friends";
    public static final String DEVICE_UPLOAD_URL = "devices/upload";
    public static final String SETTINGS_URL = "account/setting";
    public static final String ORDER_RECORD_URL = "orders/record";
    public static final String AD_BANNER_URL = "ad/index";
    public static final String AD_INTERSITIAL_URL = "ad/lrec";
    
    public static final String FB_DIALOG_FEED = "feed";
    public static final String FB_DIALOG_APPREQUESTS = "apprequests";
    public static final String FB_SCHEMA = "fb";
    
    /**
     * 1000*60*60*24 = 86,400,000 ms. The product fits in an int and is widened to long when it is
     * added to the millisecond timestamps.
     */
    private static final long jsonExpireInterval = 1000*60*60*24;//24hr
    
    /**
     * The same key names are used for query parameters, intent extras, result Bundles and
     * SharedPreferences entries, so a value keeps one name on every path it takes.
     */
    static final String KEY_APP_ID = "app_id";
    static final String KEY_GAME_ID = "game_id";
    static final String KEY_PLAYER_ID = "player_id";
    static final String KEY_ACCESS_TOKEN = "access_token";
    static final String KEY_REFRESH_TOKEN = "refresh_token";
    static final String KEY_EXPIRES = "expires_in";
    static final String KEY_LOGIN_TYPE = "login_type";
    static final String KEY_USER_TYPE = "user_type";
    static final String KEY_CLEAR_COOKIE = "clear_cookie";
    static final String KEY_DIALOG_TYPE = "dialog_type";
    static final String KEY_SNS_TYPE = "sns_type";
    static final String KEY_SIG = "sig";
    
    /**
     * Entries in the separate PAYMENT_SHAREDPREF_KEY preferences file. They hold the raw server
     * JSON, and their receive_ts and lang fields decide whether the cache is reused.
     */
    public static final String KEY_JSON = "PAYMENT_JSON";
    public static final String KEY_ITEM_NAME_JSON = "PAYMENT_ITEM_NAME_JSON";
    
    public static final String REDIRECT_URL="http://sdkhost.example/callback";
    
    static final int REQUEST_CODE_AUTHORIZE = 100;
    
    private String mAppId;
    private String mAppKey;
    private String mSecretKey;
    private String mPlayerId;
    private String mAccessToken;
    /**
     * Absolute expiry in epoch milliseconds, not a lifetime. isSessionValid compares it with the
     * current time, and 0 means no session.
     */
    private long mAccessExpires;
    private String mSig;
    private String mUserType;

    private String mLocale;
    
    /**
     * Caller listener for the most recent authorize, settings or dialog call. The inner anonymous
     * listeners read this field when they fire, not when they were created.
     */
    private DialogListener mDialogListener;
    private Activity mActivity;
    /**
     * Set only by the service constructor. getSharedPref falls back to it when mActivity is null.
     */
    private Service mService;
    private OnPaymentItemInfoLoadedListener mOnPaymentItemInfoLoadedListener;
    
    private GooglePlayInAppBillingHelper mGooglePlayInAppBillingHelper;
    private String mBase64PublicKey;
    
    private SharedPreferences mPrefs;
    
    /**
     * Static, so setSandBox on any instance switches the API host for all instances, which is why
     * getBaseUrl can be static. paymentSandBox is static too, and each activity constructor
     * overwrites it.
     */
    private static boolean sandBox = false;
    public static boolean paymentSandBox = false;
    
    public final static String MORE_APP_URL = "http://mobile.gamesdk.example/promo/index";
    public final static int REQUEST_CODE_GOOGLE_BILLING = 10001;
    public final static String PAYMENT_SHAREDPREF_KEY = "ITEM_PAYMENT_METHOD";
    
    /**
     * Uses the default locale for text and URLs, then starts the two payment-data fetches unless
     * fresh cached copies exist. Both fetch paths dereference mActivity, so the activity must be
     * non-null here.
     */
    public Dorrara(Activity activity,String appId,String appKey,String secretKey,boolean isSandbox) {
        mActivity = activity;
        mAppId = appId;
        mAppKey = appKey;
        mSecretKey = secretKey;
        mLocale = Locale.getDefault().toString();
        paymentSandBox= isSandbox;
        
        MText.setLocaleStr(mLocale);
        getPaymentInfo();
        getPaymentItemInfo();
    }
    
    /**
     * Besides using the given locale for text and URLs, it rewrites the activity's resource
     * configuration so that later resource lookups in that activity resolve against this locale.
     */
    public Dorrara(Activity activity,String appId,String appKey,String secretKey,boolean isSandbox,Locale locale) {
        mActivity = activity;
        mAppId = appId;
        mAppKey = appKey;
        mSecretKey = secretKey;
        mLocale = locale.toString();
        paymentSandBox= isSandbox;
        // The configuration is copied first, so the activity's current configuration object is not
        // mutated before updateConfiguration applies the new one.
        Configuration conf = new Configuration(mActivity.getResources().getConfiguration());
        conf.locale = locale;
        mActivity.getResources().updateConfiguration(conf, mActivity.getResources().getDisplayMetrics());
        
        MText.setLocaleStr(mLocale);
        getPaymentInfo();
        getPaymentItemInfo();
    }
    
    /**
     * The context must be a ContextWrapper, as an Activity or Service is, or the cast throws
     * ClassCastException. Locale.setDefault also changes what the first constructor reads from
     * Locale.getDefault() afterwards.
     */
    public static void onConfigurationChanged(Configuration configuration, Context context, Locale locale) {
        configuration.locale = locale;
        Locale.setDefault(locale);
        ((ContextWrapper)context).getBaseContext().getResources().updateConfiguration(configuration, ((ContextWrapper)context).getBaseContext().getResources().getDisplayMetrics());
    }
    
    /**
     * No secret key, locale or payment fetch is set up here. mLocale stays null, so getApiUrl
     * omits the locale segment, and session storage goes through the service's preferences.
     */
    public Dorrara(Service service ,String appId,String appKey) {
        mService = service;
        mAppId = appId;
        mAppKey = appKey;            
    }

    /**
     * use this to check if there is the access token on sharePref and so on
     */
    public void resumeSessionIfPossible() {
        // Preferences are null only when neither an activity nor a service was given. In that case
        // nothing is restored and the instance stays logged out.
        mPrefs = getSharedPref();
        if (mPrefs != null) {
            String access_token = mPrefs.getString(KEY_ACCESS_TOKEN, null);
            if (access_token != null) {
                setAccessToken(access_token);
            }
            String player_id = mPrefs.getString(KEY_PLAYER_ID, null);
            if (player_id != null) {
                setPlayerId(player_id);
            }
            // The expiry is stored as absolute milliseconds, so it is restored without conversion.
            // A missing entry gives 0, which isSessionValid treats as expired.
            setAccessExpires(mPrefs.getLong(KEY_EXPIRES, 0));
            String user_type = mPrefs.getString(KEY_USER_TYPE, null);
            if (user_type != null) {
                setUserType(user_type);
            }
            String sig = mPrefs.getString(KEY_SIG, null);
            if(sig != null) {
                setSig(sig);
            }
        }
    }
    
    public void authorize(final DialogListener listener) {
        // Cookies are cleared on every call, including when a valid session skips the login
        // dialog.
        Util.clearCookies(mActivity);
        mDialogListener = listener;
        
        // Without a valid session the login dialog opens, and its result Bundle must carry
        // KEY_EXPIRES as a seconds string for saveSessionValue.
        if(!isSessionValid()) {
            Bundle params = new Bundle();
            dialog(mActivity, AUTHORIZE_URL, params, new DialogListener() {
            	@Override
                public void onComplete(Bundle values) {
            		// An empty result is dropped silently, so the caller's listener gets no
            		// callback for it.
            		if(!values.isEmpty()) {
            			saveSessionValue(values);
            			mDialogListener.onComplete(values);
            		}
                }

                @Override
                public void onError(DorraraError error) {
                    Util.log("Dorrara-authorize", "Login failed: " + error.getErrorType());
                    mDialogListener.onError(error);
                }

                @Override
                public void onCancel() {
                    Util.log("Dorrara-authorize", "Login canceled");
                    mDialogListener.onCancel();
                }
            });
        } else {
        	// With a valid session the stored values are returned at once. Here KEY_EXPIRES is the
        	// stored absolute long, not a seconds string.
        	Bundle values = getSessionValue();
            mDialogListener.onComplete(values);
        }
    }
    
    /**
     * Handles only REQUEST_CODE_AUTHORIZE and does nothing unless authorize has set a listener. A
     * non-OK result code counts as a cancel.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if(mDialogListener != null) {
            switch(requestCode) {
                case REQUEST_CODE_AUTHORIZE:
                    if (resultCode == Activity.RESULT_OK) {
                        // A present "error" extra marks failure, and the value "login_denied" is
                        // reported as a cancel rather than an error.
                        String error = data.getStringExtra("error");
                        if (error == null) {
                            mAccessToken = data.getStringExtra(KEY_ACCESS_TOKEN);
                            String refresh_token = data.getStringExtra(KEY_REFRESH_TOKEN);
                            // Converts the lifetime in seconds to an absolute time. For example,
                            // "3600" at time T gives T + 3,600,000 ms. The 1000L keeps the product
                            // in long, so large lifetimes do not overflow int. A missing or
                            // non-numeric value throws NumberFormatException.
                            mAccessExpires  = (Integer.valueOf(data.getStringExtra(KEY_EXPIRES)).intValue()*1000L) + System.currentTimeMillis();
                            mPlayerId = data.getStringExtra(KEY_PLAYER_ID);
                            mUserType = data.getStringExtra(KEY_USER_TYPE);
                            mSig = data.getStringExtra(KEY_SIG);
                            
                            Bundle values = new Bundle();
                            values.putString(KEY_ACCESS_TOKEN, mAccessToken);
                            values.putString(KEY_REFRESH_TOKEN, refresh_token);
                            // saveSessionValue reads the raw lifetime in seconds as a string
                            values.putString(KEY_EXPIRES, data.getStringExtra(KEY_EXPIRES));
                            values.putString(KEY_PLAYER_ID, mPlayerId);
                            values.putString(KEY_USER_TYPE, mUserType);
                            values.putString(KEY_SIG, mSig);

                            // saveSessionValue parses the seconds again and recomputes the expiry.
                            // The next line then replaces the string with the absolute long, so
                            // the listener receives milliseconds.
                            saveSessionValue(values);
                            values.putLong(KEY_EXPIRES, mAccessExpires);
                            mDialogListener.onComplete(values);
                            
                            // saveSessionValue has already built and run a DataCollection for this
                            // player, so a login through this path runs it twice.
                            DataCollection dc = new DataCollection(mActivity,mAppId,mPlayerId);
                            dc.collection();
                        } else {
                            if (error.equals("login_denied")) {
                                mDialogListener.onCancel();
                            } else {
                                mDialogListener.onError(new DorraraError(error));
                            }
                        }
                    } else {
                        mDialogListener.onCancel();
                    }
                    break;
                
            }
        }
    }
        
    /**
     * Expects KEY_EXPIRES as a decimal seconds string and ignores an empty Bundle. Every session
     * field is overwritten, with null when a key is absent, and commit writes the preferences
     * synchronously before DataCollection starts.
     */
    public void saveSessionValue(Bundle values) {
        Util.log("Dorrara", values.keySet().toString());

    	if(!values.isEmpty()) {
            mAccessToken = values.getString(KEY_ACCESS_TOKEN);
            String refresh_token = values.getString(KEY_REFRESH_TOKEN);
            mAccessExpires  = (Integer.valueOf(values.getString(KEY_EXPIRES)).intValue()*1000L) + System.currentTimeMillis();
            mPlayerId = values.getString(KEY_PLAYER_ID);
            mUserType = values.getString(KEY_USER_TYPE);
            mSig = values.getString(KEY_SIG);

            mPrefs = getSharedPref();
            SharedPreferences.Editor e = mPrefs.edit();
            e.putString(KEY_ACCESS_TOKEN, mAccessToken);
            e.putString(KEY_REFRESH_TOKEN, refresh_token);
            e.putString(KEY_PLAYER_ID, mPlayerId);
            e.putLong(KEY_EXPIRES, mAccessExpires);
            e.putString(KEY_USER_TYPE, mUserType);
            e.putString(KEY_SIG, mSig);
            e.commit();
            
            DataCollection dc = new DataCollection(mActivity,mAppId,mPlayerId);
            dc.collection();
        }
    }
    
    /**
     * Returns every session key, with null or 0 for missing entries, or an empty Bundle when no
     * preferences are available.
     */
    private Bundle getSessionValue() {
    	mPrefs = getSharedPref();
    	Bundle values;
    	if(mPrefs != null) {
    		values = new Bundle();
	        values.putString(KEY_ACCESS_TOKEN, mPrefs.getString(KEY_ACCESS_TOKEN, null));
	        values.putString(KEY_REFRESH_TOKEN, mPrefs.getString(KEY_REFRESH_TOKEN, null));
	        values.putLong(KEY_EXPIRES, mPrefs.getLong(KEY_EXPIRES, 0));
	        values.putString(KEY_PLAYER_ID, mPrefs.getString(KEY_PLAYER_ID, null));
	        values.putString(KEY_USER_TYPE, mPrefs.getString(KEY_USER_TYPE, null));
	        values.putString(KEY_SIG, mPrefs.getString(KEY_SIG, null));
    	} else {
    		values = new Bundle();
    	}
    	return values;
    }

    public boolean isSessionValid() {
        // A session needs both a token and an expiry in the future. A restored session with expiry
        // 0 therefore fails this check.
        return ((mAccessToken != null) && (mAccessExpires > System.currentTimeMillis()));
    }
    
    /**
     * tell dev whether the user is a guest (true when no user type is known)
     */
    public boolean isGuest() {
        // An unknown (null) user type is treated as a guest.
        return (mUserType != null) ? mUserType.equals(USER_TYPE_GUEST) : true ;
    }

    /**
     * Runs only with a valid session. Otherwise it logs and the listener is never called.
     */
    public void settings(final DialogListener listener) {
    	if(isSessionValid()) {
	    	mDialogListener = listener;
	    	Bundle params = new Bundle();
	    	dialog(mActivity, SETTINGS_URL, params, new DialogListener() {
	    		@Override
	            public void onComplete(Bundle values) {
	    			// A returned user type is applied to the field and persisted right away. The
	    			// listener receives the values even when they are empty.
	    			if(!values.isEmpty()) {
	    				String user_type = values.getString(KEY_USER_TYPE);
	    				if(user_type != null) {
	    					setUserType(user_type);
	    					setToSharedPref(KEY_USER_TYPE, user_type);
	    				}
	    			}
	    			mDialogListener.onComplete(values);
	            }

	            @Override
	            public void onError(DorraraError error) {
	                Util.log("Dorrara-settings", "settings failed: " + error.getErrorType());
	                mDialogListener.onError(error);
	            }

	            @Override
	            public void onCancel() {
	                Util.log("Dorrara-settings", "settings canceled");
	                mDialogListener.onCancel();
	            }
	        });
    	} else {
    		Util.log(TAG, "User didn't login!");
    	}
    }
    
    
    /**
     * Each call creates a new Payment bound to this instance, with the current payment sandbox
     * flag. The literal "0" is passed through as the first dialog argument.
     */
    public void payment(String UserIdentity,final String sale_group_id,final String sale_goods_id,final DialogListener listener){
    	Payment mPayment = new Payment(this,UserIdentity);
    	mPayment.setIsSandBox(paymentSandBox);
    	mPayment.showPayDialog("0",sale_group_id, sale_goods_id, new Payment.Callback() {
				
				@Override
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}
				
				@Override
				public void onError(String error_id, String msg) {
					// The error id and message from Payment are dropped. The listener gets a
					// default DorraraError.
					listener.onError(new DorraraError());
				}
				
				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});
    }
    
    public void redeemCode(String UserIdentity,final DialogListener listener){
    	Payment mPayment = new Payment(this,UserIdentity);
    	mPayment.setIsSandBox(paymentSandBox);
    	mPayment.showEnterCodeDialog(new Payment.Callback() {
				
				@Override
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}
				
				@Override
				public void onError(String error_id, String msg) {
					// As in payment, the error id and message are discarded in favor of a default
					// error.
					listener.onError(new DorraraError());
				}
				
				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});
    }
    
    /**
     * Uses the logged-in player id when the session is valid, otherwise the caller's identity. The
     * payment host follows paymentSandBox, which is independent of the API sandBox flag.
     */
    public void verifyTransaction(String UserIdentity,String payment_sig){
    	String mSnid;
    	
    	if(isSessionValid()){
    		mSnid = getPlayerId();
    	}else{
    		mSnid = UserIdentity;
    	}
    	String baseUrl = (paymentSandBox) ? "https://payment-test.gamesdk.example/" : "https://payment.gamesdk.example/";
    	
    	Payment.verifyTransaction(mAppId, mSecretKey, mSnid,baseUrl,payment_sig);
    }

    /**
     * Same behavior as parseSignedRequest, since both delegate to Util.decodeSignedRequest.
     */
    public static Bundle parseSingedRequest(String signedRequest, String secret) {
    	return Util.decodeSignedRequest(signedRequest, secret);
    }
    
    public static Bundle parseSignedRequest(String signedRequest, String secret) {
        return Util.decodeSignedRequest(signedRequest, secret);
    }
    
    /**
     * Defaults the sns type to "facebook".
     */
    public void feedDialog(final Bundle params, final DialogListener listener) {
        feedDialog(params, "facebook", listener);
    }
    public void feedDialog(Bundle params, String sns_type, final DialogListener listener) {
        final String url;
        // The token-bearing DIALOG_URL is chosen only for a valid session of type USER_TYPE_FB.
        // Every other case uses DIALOG_ONLY_URL, and dialog() strips the access token for that
        // endpoint.
        if(isSessionValid() && mUserType.equals(USER_TYPE_FB)) {
            url = DIALOG_URL;
        } else {
            url = DIALOG_ONLY_URL;
        }
        if(url.equals("")) {
            Util.log("Dorrara-dialog", "Error in FB dialog");
            return;
        }
        
        // The caller's Bundle is modified in place: it gains sns_type and dialog_type here, and
        // the base parameters later in dialog().
        params.putString(KEY_SNS_TYPE, sns_type);
        params.putString(KEY_DIALOG_TYPE, FB_DIALOG_FEED);
        mDialogListener = listener;
        dialog(mActivity, url, params, new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                Util.log("Dorrara-dialog", "" + values);
                mDialogListener.onComplete(values);
            }

            @Override
            public void onError(DorraraError error) {
                Util.log("Dorrara-dialog", "Login failed: " + error.getErrorType());
                mDialogListener.onError(error);
            }

            @Override
            public void onCancel() {
                Util.log("Dorrara-dialog", "Login canceled");
                mDialogListener.onCancel();
            }
        });
    }
    
    /**
     * Same endpoint choice as feedDialog, but the request carries no sns_type.
     */
    public void appRequestsDialog(Bundle params, final DialogListener listener) {
        final String url;
        if(isSessionValid() && mUserType.equals(USER_TYPE_FB)) {
            url = DIALOG_URL;
        } else {
            url = DIALOG_ONLY_URL;
        }
        if(url.equals("")) {
            Util.log("Dorrara-dialog", "Error in FB dialog");
            return;
        }

        params.putString(KEY_DIALOG_TYPE, FB_DIALOG_APPREQUESTS);
        mDialogListener = listener;
        dialog(mActivity, url, params, new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                Util.log("Dorrara-dialog", "" + values);
                mDialogListener.onComplete(values);
            }

            @Override
            public void onError(DorraraError error) {
                Util.log("Dorrara-dialog", "Login failed: " + error.getErrorType());
                mDialogListener.onError(error);
            }

            @Override
            public void onCancel() {
                Util.log("Dorrara-dialog", "Login canceled");
                mDialogListener.onCancel();
            }
        });
    }
    
    public void logout(final DialogListener listener) {
        if(isSessionValid()) {
            // The guest warning is appended only for guest users, whose data may not survive a
            // logout.
            String message = MText.getText("Are you sure to logout?");
            if(mUserType.equals(USER_TYPE_GUEST)) {
                message += "\n"+MText.getText("All the data may be earse after logout!");
            }
            
            AlertDialog.Builder Confirm = new AlertDialog.Builder(mActivity);
            Confirm.setTitle(MText.getText("Caution")).setMessage(message)
                .setPositiveButton(MText.getText("Confirm"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming wipes the whole session preferences file and the cookies. The
                        // payment cache file is left alone. The user type resets to guest rather
                        // than null, so isGuest stays true.
                        mPrefs = getSharedPref();
                        SharedPreferences.Editor e = mPrefs.edit();
                        e.clear();
                        e.commit();
                        Util.clearCookies(mActivity);
                        
                        mPlayerId = null;
                        mAccessToken = null;
                        mAccessExpires = 0;
                        mUserType = USER_TYPE_GUEST;
                        mSig = null;
                        
                        // The listener receives null instead of a Bundle on a successful logout.
                        listener.onComplete(null);
                    }
                })
                .setNegativeButton(MText.getText("Cancel"), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                           listener.onCancel();
                      }
                })
                .setCancelable(false)
                .show();
        } else {
            Util.log(TAG, "User didn't login!");
        }
    }
    
    /**
     * A blocking call that uses only the base parameters.
     */
    public String request(String graphPath) throws ClientProtocolException, IOException, HttpException {
        return request(graphPath, getBaseParams(), Util.Method.get);
    }
    
    public String request(String graphPath, Bundle params) throws ClientProtocolException, IOException, HttpException {
        return request(graphPath, params, Util.Method.get);
    }
    
    public String request(String graphPath, Bundle params, Util.Method httpMethod) throws ClientProtocolException, IOException, HttpException {
        // putAll overwrites any same-named caller entries, so game_id, access_token and
        // sdk_version always come from this instance.
        params.putAll(getBaseParams());
        return Util.openUrl(getApiUrl(getBaseUrl(),graphPath), httpMethod, params);
    }
    
    public void dialog(Context context, String action, DialogListener listener) {
        dialog(context, action, new Bundle(), listener);
    }
    
    /**
     * Parameters are URL-encoded into the query string of the page MDialog loads.
     */
    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
        String endpoint =getApiUrl(getBaseUrl(),action);
        parameters.putAll(getBaseParams());
        // The dialog-only endpoint never receives the access token, even when a session exists.
        if(action.equals(DIALOG_ONLY_URL)) {
            parameters.remove(KEY_ACCESS_TOKEN);
        }
        String url = endpoint + "?" + Util.encodeUrl(parameters);
        // Without the INTERNET permission no dialog is shown, and the listener is never called.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            new MDialog(this, url, listener).show();
        }
    }
    
    /**
     * A blocking request that sends only the refresh token and game id, without sdk_version or the
     * locale query. The new token and expiry update the fields but are not written to preferences.
     */
    public Bundle refreshToken(String refresh_token) throws ClientProtocolException, IOException, HttpException {
        Bundle params = new Bundle();
        String strResponse;
        params.putString(KEY_REFRESH_TOKEN, refresh_token);
        params.putString(KEY_GAME_ID, mAppId);
        Util.log(TAG, params.keySet().toString());
        strResponse = Util.openUrl(getApiUrl(getBaseUrl(),REFRESH_TOKEN_URL), Util.Method.get, params);
        Bundle values = new Bundle();
        if(strResponse != null) {
            try {
                JSONObject json;
                    json = new JSONObject(strResponse);
                    // The token fields sit inside a nested "result" object. A JSONException is
                    // only printed, so the returned Bundle may be empty or partly filled.
                    json = json.getJSONObject("result");
                    mAccessToken = json.getString(KEY_ACCESS_TOKEN);
                    // Same seconds-to-absolute conversion as in authorizeCallback. For example,
                    // "7200" gives now + 7,200,000 ms.
                    mAccessExpires  = (Integer.valueOf(json.getString(KEY_EXPIRES)).intValue()*1000L) + System.currentTimeMillis();
                    values.putString(KEY_ACCESS_TOKEN, mAccessToken);
                    values.putLong(KEY_EXPIRES, mAccessExpires);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
    
    public String getSharePrefKey(){
    	return SHAREDPREF_KEY;
    }
    
    public String getAppId(){
    	return mAppId;
    }
    
    public String getAppKey(){
    	return mAppKey;
    }
    
    public String getSecretKey(){
    	return mSecretKey;
    }
    
    public Activity getActivity() {
        return mActivity;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
    
    public long getAccessExpires() {
        return mAccessExpires;
    }
    
    public String getPlayerId() {
        return mPlayerId;
    }
    
    public String getSig() {
        return mSig;
    }
    
    public String getUserType() {
        return mUserType;
    }
    
    public String getLocale() 
    {
    	return mLocale;
    }
    
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setPlayerId(String id) {
        mPlayerId = id;
    }
    
    public void setAccessToken(String access_token) {
        mAccessToken = access_token;
    }
    
    public void setAccessExpires(long expires) {
        mAccessExpires = expires;
    }
    
    public void setUserType(String user_type) {
        mUserType = user_type;
    }
    
    public void setSig(String sig) {
        mSig = sig;
    }
    
    public String setLocale(Locale locale) 
    {
        MText.setLocaleStr(locale.toString());
        return mLocale = locale.toString();
    }
    
    public String setLocale(String locale) 
    {
        MText.setLocaleStr(locale);
	    return mLocale = locale;
    }
    
    public void setSandBox(Boolean isSandBox) 
    {
    	sandBox = isSandBox;
    }
    
    public void setPaymentSandBox(Boolean isSandBox) 
    {
    	paymentSandBox = isSandBox;
    }
    
    public SharedPreferences getSharedPref() {
        // An activity takes precedence over a service. The result is null when neither is set, and
        // callers that edit it directly need a non-null value.
        SharedPreferences pRef = null;
        if(mActivity != null) {
            pRef = mActivity.getSharedPreferences(SHAREDPREF_KEY, Context.MODE_PRIVATE);
        } else if(mService != null){
            pRef = mService.getSharedPreferences(SHAREDPREF_KEY, Context.MODE_PRIVATE);
        }
        return pRef;
    }
    
    public Bundle getBaseParams() {
        Bundle params = new Bundle();
        // sdk_version is always sent. game_id and access_token are added only when they are known.
        params.putString("sdk_version", "2");
        if(mAppId != null) {
            params.putString(KEY_GAME_ID,mAppId);
        }
        if(mAccessToken != null) {
            params.putString(KEY_ACCESS_TOKEN, mAccessToken);
        }
        return params;
    }
    
    public static String getBaseUrl() {
        return (sandBox) ? BASE_URL_SANDBOX : BASE_URL;
    }
    
    public String getApiUrl(String Url,String action) {
    	String url;
        if(mLocale != null) {
            url = Url+mLocale+"/"+action;
        } else {
            url =Url+action;
        }
        return url;
    }
    
    private void setToSharedPref(String KEY,String value) {
        mPrefs = getSharedPref();
        SharedPreferences.Editor e = mPrefs.edit();
        e.putString(KEY, value);
        e.commit();
    }
    
    public MoreApp getMoreApp() {
    	// Passes the current locale, which setLocale may have changed after construction.
    	return new MoreApp(mActivity,mLocale,MORE_APP_URL);
    }
    
    public InterstitialAd getIntertitialAd() {
    	Util.log("Ad", "click on function");
    	// The ad URL uses the current sandbox host and locale at call time.
    	return new InterstitialAd(mActivity,getApiUrl(getBaseUrl(),AD_INTERSITIAL_URL),mAppId);
    }
    
	/**
	 * Reads the cache file through mActivity, so this needs an activity-backed instance.
	 */
	public boolean isPaymentInfoSharePrefSet() {
    	boolean isAvailable = false;
    	SharedPreferences pref = mActivity.getSharedPreferences(PAYMENT_SHAREDPREF_KEY,Context.MODE_PRIVATE);
    	String str_json = pref.getString(KEY_JSON, null);
    	if(str_json != null) {
    		try {
				JSONObject j_json = new JSONObject(str_json);
				long recevice_ts = j_json.getLong("receive_ts");
				
				// receive_ts is in seconds. For example, receive_ts 1,000 gives 1,000,000 +
				// 86,400,000 = 87,400,000 ms, and the cache counts as fresh up to and including
				// that instant. Missing or malformed JSON counts as not fresh.
				long jsonExpireTs = (recevice_ts * 1000) + jsonExpireInterval;
				long currentTs = System.currentTimeMillis();
				if(currentTs <= jsonExpireTs) {
					isAvailable = true;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return isAvailable;
    }
	
	public void getPaymentInfo() {
		getPaymentInfo(false,null);
	}
    
    /**
     * When the cache is fresh, or the device is offline, nothing is fetched and the option dialog
     * is not shown. When needCallback is true, option must be non-null.
     */
    public void getPaymentInfo(final boolean needCallback,final PaymentOption option) {
    	Util.log(TAG, "get Payment Info");

    	if(!isPaymentInfoSharePrefSet())
        {
        	if(Util.isOnline(mActivity)) {
        		String baseUrl = (paymentSandBox) ? "https://payment-test.gamesdk.example/" : "https://payment.gamesdk.example/";
            	
            	String path = baseUrl + mAppId + "/payment/itemLists";
            	Bundle params = new Bundle();
            	params.putString("lang", mLocale);
   	
            	final AsyncRequest asyncRequest = new AsyncRequest(path, Util.Method.get,params){
    				@Override
    				protected void onPostExecute(String result) {
    					SharedPreferences pref = mActivity.getSharedPreferences(PAYMENT_SHAREDPREF_KEY,Context.MODE_PRIVATE);
    					SharedPreferences.Editor e = pref.edit();
    					// The response is stored as-is. Its receive_ts field later decides
    					// freshness, so a response without one is never treated as cached.
    					e.putString(KEY_JSON, result);
    					e.commit();
    					if(needCallback) {
    						option.showDialog();
    					}
    					Util.log(TAG, "SharePref Set");
    				}
    			};
    			asyncRequest.execute();
        	} else {
        		Util.log(TAG, "apps offline now");
        	}
        }
    	else
    	{
    		Util.log(TAG, "Share pref exist");
    	}
    }

	public boolean isPaymentItemInfoSharePrefSet() {
	   	boolean isAvailable = false;
	   	SharedPreferences pref = mActivity.getSharedPreferences(PAYMENT_SHAREDPREF_KEY,Context.MODE_PRIVATE);
	   	String str_json = pref.getString(KEY_ITEM_NAME_JSON, null);
	   	if(str_json != null) {
	   		try {
				JSONObject j_json = new JSONObject(str_json);
				long recevice_ts = j_json.getLong("receive_ts");
				
				long jsonExpireTs = (recevice_ts * 1000) + jsonExpireInterval;
				long currentTs = System.currentTimeMillis();
				if(currentTs <= jsonExpireTs) {
					// A cached lang of "zh_TW" is compared as "zh_HK". So that cache counts as
					// fresh for locale "zh_HK", and it never matches a current locale of "zh_TW".
					String pref_locale = j_json.getString("lang");
					if(pref_locale.equals("zh_TW")) {
						pref_locale = "zh_HK";
					}
					isAvailable = pref_locale.equals(getLocale());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	   	}
       return isAvailable;
	}
    
    /**
     * Fetches product details for the current locale. A cache in another locale counts as stale
     * and is replaced.
     */
    public void getPaymentItemInfo() {
    	if(!isPaymentItemInfoSharePrefSet())
        {
            if(Util.isOnline(mActivity))
            {
            	String baseUrl = (paymentSandBox) ? "https://payment-test.gamesdk.example/" : "https://payment.gamesdk.example/";
            	
            	String path = baseUrl + mAppId + "/payment/productDetail";
            	Bundle params = new Bundle();
            	params.putString("lang", mLocale);
   	
            	final AsyncRequest asyncRequest = new AsyncRequest(path, Util.Method.get,params){
    				@Override
    				protected void onPostExecute(String result) {
    					SharedPreferences pref = mActivity.getSharedPreferences(PAYMENT_SHAREDPREF_KEY,Context.MODE_PRIVATE);
    					SharedPreferences.Editor e = pref.edit();
    					e.putString(KEY_ITEM_NAME_JSON, result);
    					e.commit();
    					Util.log(TAG, "getPaymentItemInfo - SharePref Set");
    					// The listener is notified only after the result has been committed, so it
    					// can read the cache immediately.
    					if(mOnPaymentItemInfoLoadedListener != null) mOnPaymentItemInfoLoadedListener.onComplete();
    				}
    			};
    			asyncRequest.execute();
        	} else {
        		Util.log(TAG, "getPaymentItemInfo - apps offline now");
        	}
        }
    	else
    	{
    		Util.log(TAG, "getPaymentItemInfo - Share pref exist");
    	}
    }
    
    public void setOnPaymentItemInfoLoadedListener(OnPaymentItemInfoLoadedListener onPaymentItemInfoLoadedListener) {
    	mOnPaymentItemInfoLoadedListener = onPaymentItemInfoLoadedListener;
    }
    
    public static interface OnPaymentItemInfoLoadedListener {
        public void onComplete();
    }
    
    public static interface DialogListener {
        public void onComplete(Bundle values);
        public void onError(DorraraError error);
        public void onCancel();
    }
    
    public void setGooglePlayInAppBillingHelper(GooglePlayInAppBillingHelper googlePlayInAppBillingHelper) {
    	// The previous helper is disposed before it is replaced, so only one helper stays active.
    	if(mGooglePlayInAppBillingHelper != null) {
    		mGooglePlayInAppBillingHelper.dispose();
    	}
    	mGooglePlayInAppBillingHelper = googlePlayInAppBillingHelper;
    }
    
    /**
     * Only the billing request code is forwarded here. Login results go through authorizeCallback.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
	    	case REQUEST_CODE_GOOGLE_BILLING:
	    		if(mGooglePlayInAppBillingHelper != null) {
	    			mGooglePlayInAppBillingHelper.handleActivityResult(requestCode, resultCode, data);
	    		}
	    		break;	
    	}
    }
    
    public void onDestory() {
    	// Disposes the billing helper and clears the field, so a second call does nothing and
    	// handleActivityResult no longer forwards billing results.
    	if(mGooglePlayInAppBillingHelper != null) {
    		mGooglePlayInAppBillingHelper.dispose();
    		mGooglePlayInAppBillingHelper = null;
    	}
    }

	public String getBase64PublicKey() {
		return mBase64PublicKey;
	}

	public void setBase64PublicKey(String mBase64PublicKey) {
		this.mBase64PublicKey = mBase64PublicKey;
	}
}

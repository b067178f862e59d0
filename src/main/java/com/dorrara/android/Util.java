/*
 * Static helpers used by the ad dialogs and network code: query-string encoding and parsing into
 * Bundles, MD5 and HMAC-SHA256 signing, a "signature.payload" signed-request format, a blocking
 * HTTP GET or POST call, debug logging, and device and network lookups. Bundles are the common
 * currency. encodeUrl and decodeUrl convert between Bundles and query strings, parseUrl feeds
 * callback URLs through decodeUrl, and openUrl and the signing methods read their input from
 * Bundle keys. The only mutable state is the static DEBUG flag, which setDebug sets and which
 * gates every message sent through log.
 */
package com.dorrara.android;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/**
	 * Chooses the verb for openUrl, which sends a GET only for get and treats any other value as a
	 * form POST.
	 */
	public enum Method { get, post };
	
	/**
	 * Read by log. It stays false until setDebug is called, so debug output is off by default.
	 */
	private static boolean DEBUG = false;
	private final static String HASH_KEY="";
	
	/**
	 * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed. The
	 * setting is process-wide and affects every later log call.
	 */
	public static void setDebug(Boolean debug){
		DEBUG=debug;
	}
	
	/**
	 * Builds a form-encoded query string from every key of the Bundle, UTF-8 encoding both key and
	 * value and joining pairs with &. For example {q: "a b"} gives "q=a+b". A null Bundle gives
	 * "", and any key whose getString yields null is written as "key=". No leading ? is added, so
	 * callers prepend it.
	 */
	public static final String encodeUrl(Bundle parameters) {
		if (parameters != null) {
	        StringBuilder sb = new StringBuilder();
	        // Suppresses the separator before the first pair so the result never starts with &.
	        boolean first = true;
	        for (String key : parameters.keySet()) {
	            if (first) {
	                first = false;
	            } else {
	                sb.append("&");
	            }
	            
	            String value = parameters.getString(key);
	            if(value==null)value="";
	            try {
	            
	            	sb.append(URLEncoder.encode(key, "UTF-8") + "="
	            		+ URLEncoder.encode(value, "UTF-8"));

	            } catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this branch is not
					// expected to run.
					e.printStackTrace();
				}
	        }
	        return sb.toString();
		}else{
			return "";
		}
    }
	
	/**
	 * Inverse of encodeUrl. It splits on &, then splits each piece on its first = only, and
	 * URL-decodes both sides into Bundle strings. For example "a=1&b=x%3Dy&c" yields a="1" and
	 * b="x=y", and skips c, which has no =. A null query returns an empty Bundle rather than null,
	 * which parseUrl relies on when it merges the fragment.
	 */
	public static final Bundle decodeUrl(String url_query) {
    	Bundle params = new Bundle();
    	if (url_query != null) {
        	String array[] = url_query.split("&");
            for (String parameter : array) {
                // Limit 2 keeps any later = characters inside the value, so "t=a=b" maps t to
                // "a=b".
                String v[] = parameter.split("=", 2);
                if(v.length==2){
    
                    params.putString(
                    			URLDecoder.decode(v[0]),
                                URLDecoder.decode(v[1]));
    
                }
            }
           return params;
    	}else{
    		return params;
    	}
    }
	
	/**
	 * Rewrites every occurrence of the scheme text to http so java.net.URL, which rejects unknown
	 * protocols, can parse it, then delegates to parseUrl(String).
	 */
	public static Bundle parseUrl(String url,String scheme) {
		
		return parseUrl(url.replace(scheme, "http"));
	}
	
	public static Bundle parseUrl(String url) {
		 // hack to prevent MalformedURLException
        url = url.replace("rrconnect", "http").replace("#", "?");
        Bundle b = null;
        try {
            URL u = new URL(url);
            b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
        } catch (MalformedURLException e) {
            b = new Bundle();
        }
        return b;
   }
	
	/**
	 * Concatenates key=value for every key, with no separator between pairs and in the order
	 * keySet returns them. It appends the secret and returns the MD5 hex. For example a=1 and b=2,
	 * iterated in that order, give md5("a=1b=2" + app_secret).
	 */
	public static String sig(Bundle params,String app_secret){
		StringBuilder sbuilder=new StringBuilder();

		for (String key : params.keySet()) {
			sbuilder.append(key+"="+params.getString(key));
		}
		
		return md5(sbuilder.toString()+app_secret);
	}
	
	/**
	 * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
	 * charset. It returns null if the MD5 algorithm is unavailable.
	 */
	public static String md5(String s) {
        String res=null;
		try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]| 0x100).substring(1,3));
	        res = hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
		return res;
    }
	
	/**
	 * Produces "signature.payload". The payload is Base64 with flag 0 (DEFAULT, which may insert
	 * line breaks) of a JSON object holding every param as a string. The signature is URL-safe
	 * Base64 of HMAC-SHA256 over that payload text, keyed with app_secret. An algorithm entry is
	 * added to the caller's Bundle first, so the argument is modified.
	 */
	public static String generateSignedRequest(Bundle params,String app_secret){
		params.putString("algorithm", "HMAC-SHA256");
		
		JSONObject json = new JSONObject();
		Set<String> keys =params.keySet();
		
		for(String key:keys){
			try {
				json.put(key,params.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String encoded_sig;
		String encodedPayload = Base64.encodeToString(json.toString().getBytes(),0);

		// Flag 8 is Base64.URL_SAFE. trim removes the trailing newline encodeToString adds, and
		// decodeSignedRequest does the same so the two strings compare equal.
		encoded_sig =Base64.encodeToString(hashHmac(app_secret,encodedPayload),8).trim();
		
		return encoded_sig + "." + encodedPayload;
	}
	
	 /**
	  * Verifies and unpacks a string made by generateSignedRequest with the same secret. The input
	  * must split on literal dots into exactly two pieces, and the signature is recomputed over
	  * the still-encoded payload and compared as text. A different shape or a mismatch returns an
	  * empty Bundle, a JSON error returns whatever was copied so far, and the algorithm entry is
	  * left out of the result.
	  */
	 public static Bundle decodeSignedRequest(String signed_request,String app_secret){
		Bundle params = new Bundle();
		Log.d("decodeSignedRequest", "request = "+signed_request);
		String[] pieces = signed_request.split("\\.");
		
	    if(pieces.length==2){
	    	String sig = pieces[0];
	    	String data = pieces[1];
	
	    	String encoded_sig = Base64.encodeToString(hashHmac(app_secret,data),8).trim();
	    	
	    	if(encoded_sig.equals(sig)){
	
	    		try {
	    			// Reached only after the signatures match. The payload is decoded with the
	    			// same DEFAULT flag that encoded it.
	    			JSONObject json = new JSONObject(new String(Base64.decode(data, 0)));
	    			
	    			String key;
	    			Iterator<String> keys=json.keys();
	    			
	    			while(keys.hasNext()){
	    				key=keys.next();
	
	                    if (!key.equals("algorithm")){
	                            params.putString(key, json.getString(key));
	                    }
	    			}
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    	}else{
	    		log("decode SingedRequest","Fail to decode signed request");
	    	}
	    }
	    return params;
 }
	 	
	/**
	 * Removes every WebView cookie for the app. CookieSyncManager.createInstance runs first
	 * because older platform versions need it before CookieManager is used.
	 */
	public static void clearCookies(Context context){
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
    }
	 
	/**
	 * Performs a blocking request with a fresh client per call and 30-second connect and read
	 * timeouts, returning the body only for status 200. A GET appends "?" plus encodeUrl(params),
	 * giving "url?" for an empty Bundle, while any other method sends params as a UTF-8 form body.
	 * An empty 200 body returns null, and any other status throws HttpException carrying the code.
	 * Call it off the UI thread.
	 */
	public static final String openUrl(String url, Method method, Bundle params)throws ClientProtocolException, IOException,HttpException {
       
		String result=null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000); //Timeout Limit
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);
		HttpResponse response;
		try {
        
	        if(method != Method.get){
	        	ArrayList<BasicNameValuePair> data=new ArrayList<BasicNameValuePair>();
	        	for (String key:params.keySet()) {
	        		data.add(new BasicNameValuePair(key, params.getString(key)));
	    		}
		        HttpPost httppost = new HttpPost(url);
		        httppost.setEntity(new UrlEncodedFormEntity(data,"UTF-8"));
		        response = httpclient.execute(httppost);
        	
	        }else{
	        	url+="?" + encodeUrl(params);
	        	HttpGet httpget = new HttpGet(url);
	 	       	response = httpclient.execute(httpget);
	        }
            
	        log("openurl",url);
	        log("openurl", "" + params);
         
	        if(response.getStatusLine().getStatusCode() == 200) {
        	            
	            InputStream in = response.getEntity().getContent();
	            InputStreamReader isr = new InputStreamReader(in);
	            int l = 0;
	            // Reads in 512-character chunks. The reader uses the platform default charset, not
	            // one taken from the response headers.
	            char[] buf = new char[0x200];
	            StringBuilder builder = new StringBuilder();
	            while ((l = isr.read(buf)) != -1) {
	                builder.append(buf, 0, l);
	            }
	            isr.close();
	            in.close();
            
	            if(builder.length()>0)result=builder.toString();
	            log("openUrl",result);
           
            
	        }else{
	        	log("openurl", "Request error\nurl: "+url);
	        	throw new HttpException("Request error:"+response.getStatusLine().getStatusCode());
	        }
		} finally {
			// Runs on success and on every exception, releasing the connections of the client
			// created for this call.
			httpclient.getConnectionManager().shutdown();
		}
	
        return result;
    }
	
	/**
	 * Writes to logcat at debug level only while DEBUG is on. A null message is logged as "{null}"
	 * because Log.d rejects null.
	 */
	public static final void log(String tag,String msg){
		if(DEBUG){
			if(msg==null)msg="{null}";
			Log.d(tag, msg);
		}
	}
	
	/**
	 * Returns the raw 32-byte HMAC-SHA256 of data keyed with key, both converted with the platform
	 * default charset. When the algorithm is unavailable or the key is rejected it returns null,
	 * and the failure is only logged.
	 */
	public static final byte[] hashHmac(String key,String data){
		byte[] sig = null;

		try {
			String algo = "HmacSHA256";
			Mac mac = Mac.getInstance(algo);
			SecretKeySpec secret = new SecretKeySpec(
					key.getBytes(),
					algo);
			
			mac.init(secret);
			sig = mac.doFinal(data.getBytes());
		} catch (NoSuchAlgorithmException e) {
			Log.w("hash hmac", e.getMessage());
		} catch (InvalidKeyException e) {
			Log.w("hash hmac", e.getMessage());
		}
		return sig;
	}	
	
   /**
    * True when an active network exists and is connected or connecting. With no active network it
    * returns false.
    */
   public static boolean isOnline(Context c) {
	        ConnectivityManager cm =
	            (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }
   /**
    * Returns the telephony device id when READ_PHONE_STATE is granted and the id is non-null.
    * Otherwise it returns the Wi-Fi MAC address when ACCESS_WIFI_STATE is granted, and otherwise
    * null. checkCallingOrSelfPermission only reads the grant state, so a missing permission leads
    * to the fallback rather than a SecurityException.
    */
   public static String getIMEI(Context act) {
	   String uniqueId = null;
	
	   if (act.checkCallingOrSelfPermission(permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	     TelephonyManager telephonyManager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyManager.getDeviceId() != null) {
	       uniqueId = telephonyManager.getDeviceId();
	    }
	   } else {
	     log("TAG", "No read phone status permission");
	   }
	
	   // The Wi-Fi lookup runs only when the telephony step found nothing.
	   if (uniqueId == null && act.checkCallingOrSelfPermission(permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
	        WifiManager wifiMan = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInf = wifiMan.getConnectionInfo();
	        uniqueId = wifiInf.getMacAddress();
	   } else {
	       log("TAG", "No access wifi state permission");
	   }
	   return uniqueId;
	 }
}

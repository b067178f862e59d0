/*
 * Base activity that connects the game's Cocos2d-x activity to Google Play in-app billing and
 * license checking. initGoogleBilling loads the saved restore flags, creates the IabHelper and,
 * once the async setup succeeds, queries the inventory; that query restores at most one slot
 * product and consumes at most one pending gold product. A new purchase ends in
 * mPurchaseFinishedListener, which either consumes it or marks it done, and consumption ends in
 * mConsumeFinishedListener. These callbacks record their outcome in m_BillingResult and the
 * restore slot fields. onActivityResult must forward results to mHelper for purchase flows to
 * finish, and stopGoogleBilling disposes the helper.
 */
package com.dorrara.swatvszombies;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.melmedex.appsmoacenter.AppsmoaCenterConnector;
import com.dorrara.swatvszombies.util.IabHelper;
import com.dorrara.swatvszombies.util.IabResult;
import com.dorrara.swatvszombies.util.Inventory;
import com.dorrara.swatvszombies.util.Purchase;

import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class Cocos2dxActivityForGoogle extends Cocos2dxActivity implements ManoDefinedVariables {
	/**
	 * Context handed to IabHelper, LicenseChecker and the alert dialogs, so it must be assigned
	 * before initGoogleBilling or initGoogleLicenseCheck runs.
	 */
	protected SWATandZombie SWATANDZOMBIE;
	
	/**
	 * Static and never assigned here, yet every billing callback and onActivityResult call
	 * serverIAPLog on it, so it must be set before any of them run.
	 */
	protected static AppsmoaCenterConnector AMCon;
	protected static IabHelper mHelper;
	
	/**
	 * Outcome of the last billing flow: 0 until one ends, -1 after a failed purchase, 3 after a
	 * managed purchase completes or a consumption succeeds; a failed consumption leaves it
	 * unchanged.
	 */
	protected int m_BillingResult = 0;
	/**
	 * Product id of the purchase in progress; isItemPermanentUse and the onActivityResult log read
	 * it, so it must hold the product id before a purchase flow starts.
	 */
	protected String g_ItemID = "";
	
	protected String TAG = "SWATandZombie"; 
	protected String mPayloadContents = null;
	
	static final int RC_REQUEST = 10001;
	
	private Set<String> ownedItems = new HashSet();	
	/**
	 * Restore flags: 0 by default, 3 once the inventory query restores that slot; persisted under
	 * keys "s1" and "s2".
	 */
	public int m_Restore_SLOT1 = 0;
	public int m_Restore_SLOT2 = 0;
	
	protected static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    protected static final String DB_INITIALIZED = "db_initialized";
	protected static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
    protected Handler mHandler;
    protected LicenseChecker mChecker;
    protected LicenseCheckerCallback mLicenseCheckerCallback;
    
    /**
     * loadData runs first so the flags from the previous run are in place before any restore sets
     * them. This method also creates mHandler, which displayResult needs.
     */
    protected void initGoogleBilling() 
    {
    	loadData();
    	
    	String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
        mHandler = new Handler();

    	// Create the helper, passing it our context and the public key to verify signatures with
    	mHelper = new IabHelper(SWATANDZOMBIE, base64EncodedPublicKey);

    	// Debug logging stays off for the production application.
    	mHelper.enableDebugLogging(false);
		
    	// Start setup. This is asynchronous and the specified listener
    	// will be called once setup completes.
    	Log.d(TAG, "Starting setup.");
    	// Setup is asynchronous; only a successful result chains into the inventory query, and a
    	// failure is just logged.
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
    	{
        	public void onIabSetupFinished(IabResult result) 
        	{
        		Log.d(TAG, "Setup finished.");
    			if (!result.isSuccess()) 
    			{
    				// Oh noes, there was a problem.
    				Log.d(TAG, "Problem setting up In-app Billing: " + result);
    			}
    			else
    			{
	        		// Hooray, IAB is fully set up! Now, let's get an inventory of stuff we own.
		    		Log.d(TAG, "Setup successful. Querying inventory.");
		    		mHelper.queryInventoryAsync(mGotInventoryListener);  
    			}
        	}
    	});
    	
    	saveData();
    }
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
    	{
			Log.d(TAG, "Query inventory finished.");

    		// Is it a failure?
			if (result.isFailure()) 
			{
				// A failed query is logged with an empty product id and a cost of "0.0", since
				// there is no purchase to report.
				AMCon.serverIAPLog("", "0.0", "Restore Fail", "" + result);
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Restore an owned slot item
			if (inventory.hasPurchase("co.kr.medealog.swatzombie.slot01")) 
			{
				doRestoreItem("co.kr.medealog.swatzombie.slot01");
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.slot01", "0.0", "Restore Slot1", "[" + result + "]");
				// The flag only reaches storage the next time saveData is called.
				m_Restore_SLOT1 = 3;
			}
			else if (inventory.hasPurchase("co.kr.medealog.swatzombie.slot02")) 
			{
				doRestoreItem("co.kr.medealog.swatzombie.slot02");
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.slot02", "0.0", "Restore Slot2", "[" + result + "]");
				m_Restore_SLOT2 = 3;
			}
			
			
			// Consume a pending gold purchase, if any
			if (inventory.hasPurchase("co.kr.medealog.swatzombie.120")) 
			{
				mHelper.consumeAsync(inventory.getPurchase("co.kr.medealog.swatzombie.120"), mConsumeFinishedListener);
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.120", "0.0", "Restore 120 Gold", "[" + result + "]");
				return;
			}
			if (inventory.hasPurchase("co.kr.medealog.swatzombie.270")) 
			{
				mHelper.consumeAsync(inventory.getPurchase("co.kr.medealog.swatzombie.270"), mConsumeFinishedListener);
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.270", "0.0", "Restore 270 Gold", "[" + result + "]");
				return;
			}
			if (inventory.hasPurchase("co.kr.medealog.swatzombie.750")) 
			{
				mHelper.consumeAsync(inventory.getPurchase("co.kr.medealog.swatzombie.750"), mConsumeFinishedListener);
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.750", "0.0", "Restore 750 Gold", "[" + result + "]");
				return;
			}
			if (inventory.hasPurchase("co.kr.medealog.swatzombie.1700")) 
			{
				mHelper.consumeAsync(inventory.getPurchase("co.kr.medealog.swatzombie.1700"), mConsumeFinishedListener);
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.1700", "0.0", "Restore 1700 Gold", "[" + result + "]");
				return;
			}
			if (inventory.hasPurchase("co.kr.medealog.swatzombie.5800")) 
			{
				mHelper.consumeAsync(inventory.getPurchase("co.kr.medealog.swatzombie.5800"), mConsumeFinishedListener);
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.5800", "0.0", "Restore 5800 Gold", "[" + result + "]");
				return;
			}
			if (inventory.hasPurchase("co.kr.medealog.swatzombie.12000")) 
			{
				mHelper.consumeAsync(inventory.getPurchase("co.kr.medealog.swatzombie.12000"), mConsumeFinishedListener);
				AMCon.serverIAPLog("co.kr.medealog.swatzombie.12000", "0.0", "Restore 12000 Gold", "[" + result + "]");
				return;
			}
			
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
    	}
    }; 
    
    /**
     * Called with a slot product id when the inventory query finds that slot already owned.
     */
    protected abstract void doRestoreItem(String ITEM);
    
    // Listener that's called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
    		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) 
			{
    			// -1 tells the caller the purchase failed; nothing is consumed or restored.
    			m_BillingResult = -1;
    			AMCon.serverIAPLog(purchase.getSku(), getCostForItemInDollor(purchase.getSku()), "Purchase Finished Error", "[" + result + "]" + purchase.getOriginalJson());
				return;
			}
        	Log.d(TAG, "Purchase successful.");
        	
       		// Decided by g_ItemID: only the two slot products count as permanent, so every gold
       		// product goes on to be consumed.
       		if (!isItemPermanentUse(purchase.getSku())) 	// unmanaged item
       		{
           		// Consumable item, so consume it.
           		Log.d(TAG, "Purchase done unmanaged item. " + purchase.getSku() + " consumption.");
           		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        	}
       		else	// managed item
       		{
       			// Managed items are never consumed, so the flow is marked done as soon as the
       			// purchase succeeds.
       			m_BillingResult = 3;
       			AMCon.serverIAPLog(purchase.getSku(), getCostForItemInDollor(purchase.getSku()), "Purchase Finished", "[" + result + "]" + purchase.getOriginalJson());
        	}
    	}        	
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        	if (result.isSuccess()) 
        	{
        		// Consumed successfully; mark the billing as done.
        		Log.d(TAG, "Consumption successful. Provisioning.");
        		// 3 is set only after Google Play confirms the consumption, so the gold is granted
        		// once per successful consume.
        		m_BillingResult = 3;
        		AMCon.serverIAPLog(purchase.getSku(), getCostForItemInDollor(purchase.getSku()), "Consume Finished", "[" + result + "]" + purchase.getOriginalJson());
        	}
        	else 
        	{
        		// On failure m_BillingResult keeps its earlier value and the error goes to
        		// complain.
        		complain("Error while consuming: " + result);
        		AMCon.serverIAPLog(purchase.getSku(), getCostForItemInDollor(purchase.getSku()), "Consume Error", "[" + result + "]" + purchase.getOriginalJson());
        	}
	        Log.d(TAG, "End consumption flow.");
		}
	};
	
	 /**
	  * Logs the message at error level with a fixed prefix, then passes it to alert.
	  */
	 void complain(String message) 
	 {
		 Log.e(TAG, "**** SWATandZombie Error: " + message);
		 alert("Error: " + message);
	 }
	 
	 void alert(String message) 
	 {
	 }
	
	 /**
	  * commit writes synchronously, so the flags are on disk when this returns.
	  */
	 void saveData() 
	 {
		 SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
		 spe.putInt("s1", m_Restore_SLOT1);
		 spe.putInt("s2", m_Restore_SLOT2);
		 spe.commit();
	 }

	 /**
	  * Missing keys read as 0, the same as "not restored".
	  */
	 void loadData() 
	 {
		 SharedPreferences sp = getPreferences(MODE_PRIVATE);
	     m_Restore_SLOT1 = sp.getInt("s1", 0);
	     m_Restore_SLOT2 = sp.getInt("s2", 0);
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The result is logged before it is handled, tagged with the current g_ItemID.
		AMCon.serverIAPLog(g_ItemID, "0.0", "onActivityResult", "" + requestCode + "," + resultCode + "," + data);

		try
		{
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
			{
				// not handled, so handle it ourselves (here's where you'd perform any
				// handling of activity results not related to in-app billing...
				super.onActivityResult(requestCode, resultCode, data);
			}
			else 
			{
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * mHelper is static, so clearing it affects every instance; a later initGoogleBilling builds a
	 * new helper.
	 */
	protected void stopGoogleBilling()
	{
		try
		{
			if (mHelper != null)
			{
				mHelper.dispose();
			}
			mHelper = null;
		}
		catch (Exception e)
		{
		}
	}
	
	protected void initGoogleLicenseCheck()
    {
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		// Construct the LicenseChecker with a Policy.
		mChecker = new LicenseChecker(SWATANDZOMBIE, new ServerManagedPolicy(SWATANDZOMBIE, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY 	// Your public licensing key.
		);

		// The indeterminate progress indicator is turned off again in displayResult once the
		// checker answers.
		setProgressBarIndeterminateVisibility(true);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	 /**
	  * Maps a product id to its price string, for example the 270 gold product gives "1.99";
	  * unknown ids give "", and a null id throws because equals is called on it.
	  */
	 protected String getCostForItemInDollor(String ITEM)
	 {
		 return ITEM.equals("co.kr.medealog.swatzombie.120") ? "0.99" : 		// 120 GOLD
				ITEM.equals("co.kr.medealog.swatzombie.270") ? "1.99" : 		// 270 GOLD
				ITEM.equals("co.kr.medealog.swatzombie.750") ? "4.99" : 		// 750 GOLD
				ITEM.equals("co.kr.medealog.swatzombie.1700") ? "9.99" : 		// 1700 GOLD
				ITEM.equals("co.kr.medealog.swatzombie.5800") ? "29.99" : 		// 5800 GOLD
				ITEM.equals("co.kr.medealog.swatzombie.12000") ? "49.99" : 		// 12000 GOLD
				ITEM.equals("co.kr.medealog.swatzombie.slot01") ? "0.99" : 		// slot 1
				ITEM.equals("co.kr.medealog.swatzombie.slot02") ? "0.99" : "";		// slot 2
	 } 
	 
	 /**
	  * Set by runArmService to the progress dialog it shows.
	  */
	 ProgressDialog pDlg = null;
    
    /**
     * Checker answers with allow, dontAllow or applicationError; each path calls
     * mChecker.onDestroy so the checker is released once it has answered.
     */
    protected class MyLicenseCheckerCallback implements LicenseCheckerCallback 
    {
    	public void allow(int reason) 
    	{
    		// When the activity is finishing, the UI is left alone and the checker is not
    		// destroyed either.
    		if (isFinishing()) 
    		{
    			// Don't update UI if Activity is finishing.
    			return;
    		}
    		// Should allow user access.
    		if(getLanguageCode() == 0)
    			displayResult("정상 인증되었습니다.");
    		else
    			displayResult("Authentication succeed. ");
    		mChecker.onDestroy();
    	}

    	public void dontAllow(int reason) 
    	{
    		if (isFinishing()) 
    		{
				return;
			}

			// Language code 0 picks the Korean strings; every other code picks English.
			if(getLanguageCode() == 0)
				displayResult("정상 인증되지 않았습니다.");
			else
				displayResult("Authentication failed.");

			
			// Should not allow access: inform the user and shut down the app.
			
			if(getLanguageCode() == 0)
			new AlertDialog.Builder(SWATANDZOMBIE).setIcon(R.drawable.icon)
					.setTitle("알림")
					.setMessage("인증되지 않았습니다.")
					.setCancelable(false)
					.setPositiveButton("종료하기", 
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										finish();
									}
					})
			.create().show();
			else
				new AlertDialog.Builder(SWATANDZOMBIE).setIcon(R.drawable.icon)
				.setTitle("Notification")
				.setMessage("Authentication failed.")
				.setCancelable(false)
				.setPositiveButton("Exit", 
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									finish();
								}
				})
		.create().show();
			
			
			mChecker.onDestroy();
		}
		
		/**
		 * Only releases the checker: no message is shown and displayResult is not called.
		 */
		public void applicationError(int errorCode) 
		{
			mChecker.onDestroy();
			// This is a polite way of saying the developer made a mistake
			// while setting up or calling the license checker library.
		}
    }
    
    
    
    /**
     * Implemented by the subclass; 0 selects Korean text in dialogs and messages.
     */
    protected abstract int getLanguageCode();
    
    /**
     * Shows a progress dialog and keeps it in pDlg; a failure to show it is only printed.
     */
    protected void runArmService()
	{
    	try
        {
    		if(getLanguageCode() == 0)
    			pDlg = ProgressDialog.show(this, "인증", "Application 인증 중 ");
    		else
    			pDlg = ProgressDialog.show(this, "Checking", "Checking certification ");
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
	}
    
    public abstract void googleIAPRefund(String ITEM);
    protected abstract void myResume();
   
    /**
     * Returns true only when g_ItemID is one of the two slot products.
     */
    protected boolean isItemPermanentUse(String ITEM) 
    {
		return ((g_ItemID.equals("co.kr.medealog.swatzombie.slot01") ||
				 g_ItemID.equals("co.kr.medealog.swatzombie.slot02")));
	}
    
    /* UI display */
    private void displayResult(final String result) 
    {
        // Posting through mHandler runs the indicator change on the thread that created mHandler,
        // so initGoogleBilling must have run first.
        mHandler.post(new Runnable() 
        {
            public void run() 
            {
        		setProgressBarIndeterminateVisibility(false);
            }
        });
    }
    
    private enum Managed { MANAGED, UNMANAGED }
}

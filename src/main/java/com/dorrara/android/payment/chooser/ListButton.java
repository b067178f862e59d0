/*
 * Represents one payment option in a chooser list. The constructor maps a payment type string to a
 * localized label and an icon file name, and callback starts the payment for that type. Types
 * outside the recognized set keep an empty name and icon.
 */
package com.dorrara.android.payment.chooser;

import android.app.Activity;

import com.dorrara.android.Dorrara;
import com.dorrara.android.language.MText;
import com.dorrara.android.payment.GooglePlayInAppBillingHelper;

//ListButton类用于表示列表中的一个记录项
public class ListButton {
    private static final String TAG = "ListButton";
	
    /**
     * userIdentity is the user's snid, passed on to whichever payment path callback takes.
     */
    private String paymentType,itemId,userIdentity;
    private String name = "",icon = "";
    private Dorrara mDorrara;
    private Dorrara.DialogListener listener;
    private boolean consumable;
    private Activity mActivity;
    
    /*
     * parameter:
     * act : activity
     * mDorrara : Dorrara object    
     * type : payment Type, like:googlewallet.paypal
     * userIdentity : user snid
     * itemId : item id
     * consumable : ture if consumable
     * listener : DialogListener
     */
    public ListButton(Activity act,Dorrara mDorrara,String type,String userIdentity,String itemId,
    		boolean consumable,Dorrara.DialogListener listener){
    	paymentType = type;
    	this.itemId = itemId;
    	this.mDorrara = mDorrara;
    	this.listener = listener;
    	this.consumable = consumable;
    	this.userIdentity = userIdentity;
    	mActivity = act;
    	
        // The comparison is exact and case-sensitive, and a null type throws NullPointerException
        // here.
        if (paymentType.equals("googlewallet")){
        	name = MText.getText("Google Wallet");
        	icon = "googleWallet_80X80.png";
        }else if(paymentType.equals("paypal")){
        	name = MText.getText("Paypal");
        	icon = "paypal_80X80.png";
        }else if(paymentType.equals("mycard")){
        	name = MText.getText("MyCard");
        	icon = "mycard_80X80.png";
        }else if(paymentType.equals("ecard")){
        	name = MText.getText("Ecard");
        	icon = "ecard_80X80.png";
        }else if(paymentType.equals("memorikicode")){
        	// memorikicode gets a label but no icon, so getIcon returns an empty string for it, as
        	// it does for unknown types.
        	name = MText.getText("Dorrara Code");
        	icon = "";
        }else if(paymentType.equals("mycardbilling")){
        	// The keys "MyCard Billing", "Check unfinish transaction" and "Customer Service" match
        	// TWString's table exactly.
        	name = MText.getText("MyCard Billing");
        	icon = "mobile_80X80.png";
        }else if(paymentType.equals("unfinishTransaction")){
        	name = MText.getText("Check unfinish transaction");
        	icon = "pending_80X80.png";
        }else if(paymentType.equals("cs")){
        	name = MText.getText("Customer Service");
        	icon = "cs_80X80.png";
        }
    }
    
    /**
     * Returns an empty string for unrecognized types.
     */
    public String getName(){
   	 return name;
    }
    
    public String getIcon(){
   	 return icon;
    }
    
    /**
     * Only googlewallet is handled locally through Play billing, with a new helper on every call;
     * its constructor throws if Dorrara has no public key. Every other type, including
     * unrecognized ones, goes to mDorrara.payment.
     */
    public void callback(){
		if (paymentType.equals("googlewallet")){
			GooglePlayInAppBillingHelper mGooglePlayInAppBillingHelper = new GooglePlayInAppBillingHelper(mDorrara,userIdentity,listener);
		    mGooglePlayInAppBillingHelper.startFlow(itemId, new GooglePlayInAppBillingHelper.OnFinishedListener() {
				@Override
				public void onFinished() {
					
				}
			});
		}else{
			// The type string is passed straight through, so types with no case above still reach
			// Dorrara.payment.
			mDorrara.payment(userIdentity, paymentType, itemId, listener);
		}
    }
}

/*
 * Robolectric tests of the payment flows against the fixture's server. They cover the web pay
 * page, code redemption, Play billing through GooglePlayInAppBillingHelper with a PaidIabHelper
 * swapped in as mHelper, and the PaymentOption chooser. Outcomes land in a Result holder, and the
 * tests read its completed count, values and error. The numbers from requests(...) check which
 * server calls went out. Background steps are waited for with WebBrowser.await, or by idling the
 * main looper.
 */
package com.dorrara.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dorrara.android.Dorrara;
import com.dorrara.android.SdkTestBase;
import com.dorrara.android.WebBrowser;
import com.dorrara.android.payment.chooser.PaymentOption;
import com.dorrara.swatvszombies.util.PaidIabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaymentTest extends SdkTestBase {

	/**
	 * Runs every task queued on the main looper, so work posted by a dialog button finishes before
	 * the next step.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void payPageAnswersUnpaid() throws Exception {
		Dorrara dorrara = newDorrara();
		Result result = new Result();
		// The pay page answers error=unpaid, and finishLatestDialog returns text holding it; the
		// SDK reports this as unknown_error.
		dorrara.payment("p1", "paypal", "gold_120", result);
		assertTrue(WebBrowser.finishLatestDialog().contains("error=unpaid"));
		assertEquals("unknown_error", result.error.getErrorType());
		// Exactly one pay request must go out for the app, and it must carry the chosen product as
		// sale_goods_id.
		assertTrue(requests("/test-app/payment/pay {") == 1 && requests("sale_goods_id=gold_120") == 1);
	}

	@Test
	public void redeemedCodeGivesASignedPaymentOnce() throws Exception {
		// The code is issued once, so round 1 redeems it and round 2, with the same code, must
		// fail.
		server.issueCode("CODE-1", "gold_120");
		Dorrara dorrara = newDorrara();
		final Result result = new Result();
		for (int i = 1; i <= 2; i++) {
			// answers is the number of callbacks expected after round i: round 1 waits until
			// completed is 1, and round 2 until completed + 1 for the error reaches 2.
			final int answers = i;
			dorrara.redeemCode("p1", result);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("CODE-1");
			// Pressing the positive button sends the typed code, and idle runs what the click
			// posted before the wait starts.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			WebBrowser.await(() -> result.completed + (result.error != null ? 1 : 0) >= answers);
		}
		assertEquals(1, result.completed);
		// The payment_sig from the redemption parses with SECRET and names the redeemed product.
		assertEquals("gold_120", Dorrara.parseSignedRequest(result.values.getString("payment_sig"), SECRET).getString("product_id"));
		assertEquals("unknown_error", result.error.getErrorType());

		// verifyTransaction sends in the background, so the test waits for any verify call and
		// then checks that exactly one went out for snid p1.
		dorrara.verifyTransaction("p1", result.values.getString("payment_sig"));
		WebBrowser.await(() -> requests("/payment/verify") > 0);
		assertEquals(1, requests("/test-app/payment/verify {snid=p1"));
	}

	@Test
	public void playBillingNeedsAKeyFailsUnpaidAndRecordsAPaidPurchase() throws Exception {
		Dorrara dorrara = newDorrara();
		// Without a public key, the constructor must throw IllegalArgumentException.
		try {
			new GooglePlayInAppBillingHelper(dorrara, "p1", new Result());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		dorrara.setBase64PublicKey("KEY");
		Result unpaid = new Result();
		// Without a PaidIabHelper nothing gets paid, so with only a key set the Result gets an
		// error that starts with Not paid.
		new GooglePlayInAppBillingHelper(dorrara, "p1", unpaid).startFlow("gold_120", null);
		assertTrue(unpaid.error.getErrorType().startsWith("Not paid"));

		final Result paid = new Result();
		GooglePlayInAppBillingHelper billing = new GooglePlayInAppBillingHelper(dorrara, "p1", paid);
		PaidIabHelper helper = new PaidIabHelper(activity);
		// mHelper is replaced before startFlow, so the purchase is paid and consumed at once, and
		// the server record comes back as a signed payment_sig with snid and product.
		billing.mHelper = helper;
		billing.startFlow("gold_120", null);
		WebBrowser.await(() -> paid.completed > 0);
		Bundle record = Dorrara.parseSignedRequest(paid.values.getString("payment_sig"), SECRET);
		assertEquals("gold_120", record.getString("product_id"));
		assertEquals("p1", record.getString("snid"));
		assertEquals(Payment.CallBackType_Normal, paid.values.getString("callback_type"));

		// Only the billing request code is passed on: of the two results handed over, the helper
		// counts one.
		dorrara.handleActivityResult(Dorrara.REQUEST_CODE_GOOGLE_BILLING, 0, null);
		dorrara.handleActivityResult(100, 0, null);
		assertEquals(1, helper.activityResults);
		// onDestory must release the billing helper, leaving mHelper null.
		dorrara.onDestory();
		assertNull(billing.mHelper);
	}

	@Test
	public void playBillingReportsAFailedConsumeAndAFailedRecord() throws Exception {
		Dorrara dorrara = newDorrara();
		dorrara.setBase64PublicKey("KEY");
		Result notConsumed = new Result();
		GooglePlayInAppBillingHelper billing = new GooglePlayInAppBillingHelper(dorrara, "p1", notConsumed);
		PaidIabHelper helper = new PaidIabHelper(activity);
		// A failed consume is reported at once, and the error type is built from the IabResult
		// message and response code, here Consumed (response: 8).
		helper.consumeFails = true;
		billing.mHelper = helper;
		billing.startFlow("gold_120", null);
		assertEquals("Consumed (response: 8)", notConsumed.error.getErrorType());

		// With the server stopped, recording the paid purchase fails as network_error and never
		// counts as completed.
		server.stop();
		final Result notRecorded = new Result();
		billing = new GooglePlayInAppBillingHelper(dorrara, "p1", notRecorded);
		billing.mHelper = new PaidIabHelper(activity);
		billing.startFlow("gold_120", null);
		WebBrowser.await(() -> notRecorded.error != null);
		assertEquals("network_error", notRecorded.error.getErrorType());
		assertEquals(0, notRecorded.completed);
	}

	@Test
	public void chooserListsTheCachedMethodsAndSendsEachOnItsWay() throws Exception {
		Dorrara dorrara = newDorrara();
		dorrara.setBase64PublicKey("KEY");
		// Clearing the payment preferences makes the chooser start from an empty store, so the
		// dialog may appear only after a fetch, hence the await.
		activity.getSharedPreferences(Dorrara.PAYMENT_SHAREDPREF_KEY, Context.MODE_PRIVATE).edit().clear().commit();
		Result result = new Result();
		new PaymentOption(activity, dorrara, "p1", "gold_120", true, result).showDialog();
		WebBrowser.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pay via:", shadowOf(chooser).getTitle().toString());
		ListView list = chooser.getListView();
		// The first entry goes through Play billing and fails unpaid; the second opens the pay
		// page with paypal as sale_group_id.
		assertEquals("Google Wallet", list.getAdapter().getItem(0));
		assertEquals("Paypal", list.getAdapter().getItem(1));

		shadowOf(chooser).clickOnItem(0);
		assertTrue(result.error.getErrorType().startsWith("Not paid"));
		shadowOf(chooser).clickOnItem(1);
		assertTrue(WebBrowser.finishLatestDialog().contains("error=unpaid"));
		assertEquals(1, requests("sale_group_id=paypal"));
	}

	@Test
	public void chooserTellsWhenNothingCanBeShown() throws Exception {
		// The empty item has a name but no methods and gives the no-method message; an id the
		// server lacks gives item not found.
		server.addItem("empty", "Nothing");
		Dorrara dorrara = newDorrara();
		new PaymentOption(activity, dorrara, "p1", "missing", true, new Result()).showDialog();
		assertEquals("item not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		new PaymentOption(activity, dorrara, "p1", "empty", true, new Result()).showDialog();
		assertEquals("no payment method is supported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

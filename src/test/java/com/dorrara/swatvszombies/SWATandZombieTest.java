/*
 * Robolectric tests of the SWATandZombie activity. Start-up must set up billing, the licence
 * checker and a certification dialog, and a refused licence must show a localized notice. The
 * language code must follow the locale. Restore, purchase, consume and refund run through
 * Cocos2dxActivityForGoogle.mHelper, which is often swapped for a PaidIabHelper. The back key and
 * the news banner are driven directly. Outcomes are read from the activity's fields, its
 * preferences and the messages logged under one log tag.
 */
package com.dorrara.swatvszombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.dorrara.swatvszombies.util.IabHelper;
import com.dorrara.swatvszombies.util.PaidIabHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.dorrara.android.SdkRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(SdkRunner.class)
public class SWATandZombieTest {
	/**
	 * SLOT1 is an item that is kept once bought; GOLD is a pack that is consumed.
	 */
	static final String SLOT1 = ManoDefinedVariables.IAP_ITEM_SLOT1_FORGOOGLE;
	static final String GOLD = ManoDefinedVariables.IAP_ITEM_120_FORGOOGLE;

	private ActivityController<SWATandZombie> start() {
		// setup runs create, start and resume; idling the main looper then lets work posted during
		// start-up run before the test looks.
		ActivityController<SWATandZombie> controller = Robolectric.buildActivity(SWATandZombie.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * The tests match these messages on pipe-joined parts, such as SKU, price and event text.
	 */
	private static List<String> iapLog() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsmoaCenter")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * True if any logged message contains part as a substring.
	 */
	private static boolean logged(String part) {
		for (String message : iapLog()) {
			if (message.contains(part)) return true;
		}
		return false;
	}

	@Test
	public void startSetsUpBillingCertificationAndLicence() {
		SWATandZombie game = start().get();
		// SWATANDZOMBIE must point at the running instance, and the billing connector, helper and
		// licence checker must all be set by start-up.
		assertSame(game, game.SWATANDZOMBIE);
		assertNotNull(Cocos2dxActivityForGoogle.AMCon);
		assertNotNull(Cocos2dxActivityForGoogle.mHelper);
		assertNotNull(game.mChecker);
		ProgressDialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
		}
		// The loop keeps the last ProgressDialog shown; its message ends with a space.
		assertEquals("Checking certification ", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void refusedLicenceShowsNotificationAndExitFinishes() {
		SWATandZombie game = start().get();
		// The licence check is refused under the test runner, so the latest dialog is the failure
		// notice, and its positive button finishes the activity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notification", shadowOf(dialog).getTitle().toString());
		assertEquals("Authentication failed.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	@Config(qualifiers = "ko")
	public void refusedLicenceSpeaksKoreanOnKoreanDevices() {
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("알림", shadowOf(dialog).getTitle().toString());
		assertEquals("인증되지 않았습니다.", shadowOf(dialog).getMessage().toString());
		assertEquals("종료하기", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void languageCodeFollowsDeviceLocale() {
		SWATandZombie game = start().get();
		String[] languages = { "ko", "en", "es", "ja", "zh", "fr" };
		// Expected codes: ko 0, en 1, es 2, ja 3, zh 4, and fr gets 1, the same as English.
		int[] codes = { 0, 1, 2, 3, 4, 1 };
		for (int i = 0; i < languages.length; i++) {
			Configuration configuration = new Configuration(game.getResources().getConfiguration());
			configuration.setLocale(new Locale(languages[i]));
			// updateConfiguration changes the locale that getLanguageCode reads, without
			// restarting the activity.
			game.getResources().updateConfiguration(configuration, null);
			assertEquals(languages[i], codes[i], game.getLanguageCode());
		}
	}

	@Test
	public void unpaidStartRestoresNothing() {
		SWATandZombie game = start().get();
		// Nothing is owned at start, so both restore flags stay 0 and nothing is logged as
		// Restore.
		assertEquals(0, game.m_Restore_SLOT1);
		assertEquals(0, game.m_Restore_SLOT2);
		assertFalse(logged("Restore"));
	}

	@Test
	public void restoreKeepsOwnedSlotAndConsumesOwnedGold() {
		SWATandZombie game = start().get();
		PaidIabHelper paid = new PaidIabHelper(game);
		// With both SKUs owned, the slot's flag becomes 3 and is saved as s1 in preferences, while
		// the gold is restored and then consumed.
		paid.own(SLOT1);
		paid.own(GOLD);
		Cocos2dxActivityForGoogle.mHelper = paid;
		// PaidIabHelper calls the listener before returning, so the assertions below already see
		// the result.
		paid.queryInventoryAsync(game.mGotInventoryListener);
		assertEquals(3, game.m_Restore_SLOT1);
		assertTrue(logged(SLOT1 + "|0.0|Restore Slot1"));
		assertTrue(logged(GOLD + "|0.0|Restore 120 Gold"));
		assertTrue(logged(GOLD + "|0.99|Consume Finished"));
		assertEquals(3, game.getPreferences(0).getInt("s1", 0));
	}

	@Test
	public void failedInventoryQueryLogsRestoreFail() {
		SWATandZombie game = start().get();
		PaidIabHelper paid = new PaidIabHelper(game);
		// The query answers with response 6 instead of OK, which must log Restore Fail.
		paid.queryFails = true;
		paid.queryInventoryAsync(game.mGotInventoryListener);
		assertTrue(logged("|0.0|Restore Fail|"));
	}

	@Test
	public void unpaidPurchaseFails() {
		SWATandZombie game = start().get();
		// Without a paid helper, the purchase fails: g_ItemID keeps the SKU and m_BillingResult
		// becomes -1.
		game.googleIAPPurchase(SLOT1);
		assertEquals(SLOT1, game.g_ItemID);
		assertEquals(-1, game.m_BillingResult);
		assertTrue(logged(SLOT1 + "|0.99|Purchase Finished Error"));
	}

	@Test
	public void paidGoldIsConsumedAndPaidSlotKept() {
		SWATandZombie game = start().get();
		Cocos2dxActivityForGoogle.mHelper = new PaidIabHelper(game);
		// The gold is consumed and m_BillingResult becomes 3. Resetting it to 0 makes the second 3
		// a fresh result, and the slot is logged as a finished purchase, not consumed.
		game.googleIAPPurchase(GOLD);
		assertEquals(3, game.m_BillingResult);
		assertTrue(logged(GOLD + "|0.99|Consume Finished"));

		game.m_BillingResult = 0;
		game.googleIAPPurchase(SLOT1);
		assertEquals(3, game.m_BillingResult);
		assertTrue(logged(SLOT1 + "|0.99|Purchase Finished|"));
	}

	@Test
	public void activityResultsReachTheHelperAndDestroyDisposesIt() {
		ActivityController<SWATandZombie> controller = start();
		SWATandZombie game = controller.get();
		PaidIabHelper paid = new PaidIabHelper(game);
		Cocos2dxActivityForGoogle.mHelper = paid;
		game.googleIAPPurchase(GOLD);
		// The helper sees both results and counts 2; the RC_REQUEST one is also logged as
		// requestCode,resultCode,data.
		game.onActivityResult(Cocos2dxActivityForGoogle.RC_REQUEST, -1, null);
		game.onActivityResult(7, 0, null);
		assertEquals(2, paid.activityResults);
		assertTrue(logged("|0.0|onActivityResult|10001,-1,null"));
		assertTrue(paid.handleActivityResult(Cocos2dxActivityForGoogle.RC_REQUEST, -1, null));

		// Destroying the activity must clear mHelper and dispose the helper, which then no longer
		// claims the billing result.
		controller.pause().stop().destroy();
		assertNull(Cocos2dxActivityForGoogle.mHelper);
		assertFalse(paid.handleActivityResult(Cocos2dxActivityForGoogle.RC_REQUEST, -1, null));
	}

	@Test
	public void slotFlagsSurviveARestartAndRefundTakesThemBack() {
		ActivityController<SWATandZombie> first = start();
		// doRestoreItem must persist the SLOT2 flag, so a new activity starts with m_Restore_SLOT2
		// at 3.
		first.get().doRestoreItem(ManoDefinedVariables.IAP_ITEM_SLOT2_FORGOOGLE);
		first.pause().stop().destroy();

		ActivityController<SWATandZombie> second = start();
		SWATandZombie game = second.get();
		assertEquals(3, game.m_Restore_SLOT2);
		// After the refund the field is set back to 3 by hand, so only a reload of the stored
		// value can return it to 0 on pause and resume.
		game.googleIAPRefund(ManoDefinedVariables.IAP_ITEM_SLOT2_FORGOOGLE);
		game.m_Restore_SLOT2 = 3;
		second.pause().resume();
		assertEquals(0, game.m_Restore_SLOT2);
	}

	@Test
	public void backKeyShowsExitDialog() {
		SWATandZombie game = start().get();
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ExitDialog);
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.ImageView01));
	}

	@Test
	public void newsBannerOpensAndCloses() {
		SWATandZombie game = start().get();
		View panel = game.findViewById(R.id.NewsBanner_Panel);
		// The layout height is kept here, since each animation must leave it at this value when
		// done.
		int height = panel.getLayoutParams().height;
		assertEquals(View.GONE, panel.getVisibility());

		// Opening shows the panel at height 0 and grows it to the kept height; the panel button
		// then collapses it to GONE and restores the height.
		game.showNewsBanner(true);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(0, panel.getLayoutParams().height);
		finish(panel);
		assertEquals(height, panel.getLayoutParams().height);

		game.findViewById(R.id.NewsBanner_Panel_Button).performClick();
		finish(panel);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(height, panel.getLayoutParams().height);
	}

	/**
	 * Steps the panel's ExpandCollapseAnimation by hand: initialize it with the panel size, start
	 * at time 0, then jump to 250 ms and to 1000 ms. It reaches its end as long as its duration is
	 * at most 1000 ms.
	 */
	private static void finish(View panel) {
		ExpandCollapseAnimation animation = (ExpandCollapseAnimation) panel.getAnimation();
		animation.initialize(panel.getWidth(), panel.getHeight(), 0, 0);
		animation.setStartTime(0);
		animation.getTransformation(250, new Transformation());
		animation.getTransformation(1000, new Transformation());
	}
}

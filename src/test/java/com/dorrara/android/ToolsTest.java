/*
 * Robolectric tests, built on the inherited SdkTestBase fixture, of the SDK's helpers. They cover
 * signed-request round trips, URL encoding and parsing, the more-apps and interstitial web pages
 * with the interstitial's close button, network registration and sessions through DorraraAgent,
 * and localized texts with configuration changes. Each test calls the SDK directly, then reads
 * back what the shadowed WebView, view tree, log or locale shows.
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dorrara.android.ad.InterstitialAd;
import com.dorrara.android.ad.MoreApp;
import com.dorrara.android.cpi.DorraraAgent;
import com.dorrara.android.language.MText;
import com.dorrara.android.tool.CloseButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ToolsTest extends SdkTestBase {

	@Test
	public void signedRequestsRoundTripAndABadSignatureIsRefused() {
		Bundle params = new Bundle();
		params.putString("orderId", "o-1");
		params.putString("productId", "gold_120");
		// The same SECRET signs and parses, so the parsed Bundle must hold both keys that went in
		// and no algorithm entry.
		String signed = Util.generateSignedRequest(params, SECRET);
		Bundle parsed = Dorrara.parseSignedRequest(signed, SECRET);
		assertEquals("o-1", parsed.getString("orderId"));
		assertEquals("gold_120", parsed.getString("productId"));
		assertFalse(parsed.containsKey("algorithm"));
		// A wrong secret and a string with no signature part must each give an empty Bundle rather
		// than an exception.
		assertTrue(Dorrara.parseSignedRequest(signed, "other secret").isEmpty());
		assertTrue(Dorrara.parseSignedRequest("no signature", SECRET).isEmpty());
	}

	@Test
	public void urlsAreEncodedDecodedAndParsed() {
		Bundle params = new Bundle();
		params.putString("name", "a b&c=d");
		// After the encode/decode round trip, the null value must come back as an empty string,
		// and the space, ampersand and equals sign in name must survive.
		params.putString("empty", null);
		Bundle decoded = Util.decodeUrl(Util.encodeUrl(params));
		assertEquals("a b&c=d", decoded.getString("name"));
		assertEquals("", decoded.getString("empty"));
		// parseUrl reads parameters from the query or from the fragment; text that is not a URL
		// gives an empty Bundle.
		assertEquals("1", Util.parseUrl(Dorrara.REDIRECT_URL + "?a=1").getString("a"));
		assertEquals("2", Util.parseUrl(Dorrara.REDIRECT_URL + "#b=2").getString("b"));
		assertTrue(Util.parseUrl("not a url").isEmpty());
	}

	@Test
	public void moreAppAndInterstitialAdOpenTheirPages() throws Exception {
		Dorrara dorrara = newDorrara();
		MoreApp moreApp = dorrara.getMoreApp();
		// findWebView finds the page's WebView inside the dialog's decor view, and the shadow's
		// last loaded URL must carry the SDK locale as lang.
		String url = shadowOf(WebBrowser.findWebView(moreApp.getWindow().getDecorView())).getLastLoadedUrl();
		assertTrue(url.startsWith(Dorrara.MORE_APP_URL + "?"));
		assertTrue(url.contains("lang=" + dorrara.getLocale()));
		// Setting the platform reloads the same WebView, so its last URL now carries the new
		// platform value.
		moreApp.setPlatForm(MoreApp.PLATFORM_TW_MOBILE);
		WebView view = WebBrowser.findWebView(moreApp.getWindow().getDecorView());
		assertTrue(shadowOf(view).getLastLoadedUrl().contains("platform=" + MoreApp.PLATFORM_TW_MOBILE));
		// A link that no installed app opens is dropped, on both pages.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities makes the shadow application refuse intents that no activity resolves,
		// and it stays on for the interstitial check below.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "noapp://page"));

		InterstitialAd ad = dorrara.getIntertitialAd();
		// The WebView's parent is the ad layout, and the close button is that layout's child at
		// index 1.
		ViewGroup layout = (ViewGroup) WebBrowser.findWebView(ad.getWindow().getDecorView()).getParent();
		url = shadowOf(WebBrowser.findWebView(layout)).getLastLoadedUrl();
		// The ad URL is BASE_URL, then the locale, then /ad/lrec, with the app id sent as game_id.
		assertTrue(url.startsWith(Dorrara.BASE_URL + dorrara.getLocale() + "/ad/lrec?"));
		assertTrue(url.contains("game_id=" + APP_ID));
		view = WebBrowser.findWebView(layout);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "noapp://page"));
		CloseButton close = (CloseButton) layout.getChildAt(1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
		// A margin of dp2px(-15) lifts the button 15 dp above the top of the view whose id is
		// 1234, the view it is aligned to.
		assertEquals(close.dp2px(-15), params.topMargin);
		assertEquals(1234, params.getRules()[RelativeLayout.ALIGN_TOP]);
		assertEquals(View.VISIBLE, close.getVisibility());
		// Clicking close must dismiss the ad dialog.
		close.performClick();
		assertFalse(ad.isShowing());
	}

	/**
	 * Collects every logged message for the given tags, tag by tag in argument order, each
	 * prefixed with "tag: ", so one toString can be compared.
	 */
	private static List<String> logs(String... tags) {
		List<String> messages = new ArrayList<String>();
		for (String tag : tags) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				messages.add(tag + ": " + item.msg);
			}
		}
		return messages;
	}

	@Test
	public void agentRegistersTheNetworksThatHaveIds() {
		// With empty ids, register must skip every network, so nothing is logged under any of the
		// three tags; a token paired with an empty second value is still not enough.
		DorraraAgent.setSponsorPay("");
		DorraraAgent.setPlayhaven("token", "");
		DorraraAgent.setTapjoy("", "");
		DorraraAgent.register(activity);
		assertTrue(logs("SponsorPay", "PlayHaven", "Tapjoy").isEmpty());

		DorraraAgent.setSponsorPay("sp-1");
		DorraraAgent.setPlayhaven("token", "secret");
		DorraraAgent.setTapjoy("tj-1", "tj-secret");
		// With every id set, register logs one line per network in this fixed order, each showing
		// its first id or token.
		DorraraAgent.register(activity);
		assertEquals("[SponsorPay: register sp-1, PlayHaven: open token, Tapjoy: connect tj-1]",
				logs("SponsorPay", "PlayHaven", "Tapjoy").toString());

		// onResume starts a session with the passed key; onPause ends it and also logs a pause
		// under a second tag.
		DorraraAgent.onResume(activity, "flurry-1");
		DorraraAgent.onPause(activity);
		assertEquals("[FlurryAgent: start session flurry-1, FlurryAgent: end session, MobclickAgent: pause]",
				logs("FlurryAgent", "MobclickAgent").toString());
	}

	@Test
	public void textsFollowTheLocaleAndConfigurationChangesApplyOne() {
		// MText picks its table from the locale string: zh_TW and zh_HK give translated texts,
		// zh_CN has its own hello but returns the English text for Caution, and en_US returns the
		// English text.
		MText.setLocaleStr("zh_TW");
		assertEquals("注意", MText.getText("Caution"));
		MText.setLocaleStr("zh_HK");
		assertEquals("確定", MText.getText("Confirm"));
		MText.setLocaleStr("zh_CN");
		assertEquals("Hello Cn", MText.getText("hello"));
		assertEquals("Caution", MText.getText("Caution"));
		MText.setLocaleStr("en_US");
		assertEquals("Caution", MText.getText("Caution"));

		// onConfigurationChanged must set both the JVM default locale and the locale in the
		// activity's base-context configuration to the passed locale.
		Dorrara.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()), activity, Locale.JAPAN);
		assertEquals(Locale.JAPAN, Locale.getDefault());
		assertEquals(Locale.JAPAN, activity.getBaseContext().getResources().getConfiguration().locale);
	}
}

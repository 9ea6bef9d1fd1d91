/*
 * Robolectric tests that start MainActivity from a launcher intent and check the web view it
 * builds. They cover the start URL and settings, how the web view client routes dialer, video,
 * app-intent and store links, how popup windows stack on and leave the main container, the
 * back-button order, and SSL errors. Each test gets a fresh activity from launch(). Tests call
 * client callbacks directly rather than loading real pages, then read any started activities from
 * the shadow queue.
 */
package com.belridex.kr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Reassigned before every test by launch(), so no state carries over between tests.
	 */
	MainActivity activity;
	WebView webview;
	WebViewClient client;

	@Before
	public void launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs the create, start and resume steps, so the web view is already built and
		// has loaded its first page when tests begin.
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		webview = activity.findViewById(R.id.webview);
		client = shadowOf(webview).getWebViewClient();
	}

	private Intent next() {
		// Takes the oldest started intent off the shadow queue and returns null when none is left,
		// so each call checks one startActivity in order.
		return shadowOf(activity).getNextStartedActivity();
	}

	private WebView openPopup() {
		// Mirrors what WebView does for a window.open: the transport goes inside a Message, and
		// the chrome client must return true and put the new view into the transport.
		WebView.WebViewTransport transport = webview.new WebViewTransport();
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
		// The arguments are isDialog false and isUserGesture true.
		assertTrue(chrome.onCreateWindow(webview, false, true, msg));
		return transport.getWebView();
	}

	@Test
	public void launchLoadsPortalWithAppSettings() {
		assertSame(webview, activity.main.getChildAt(0));
		assertEquals("http://www.portal.example/", shadowOf(webview).getLastLoadedUrl());
		WebSettings set = webview.getSettings();
		assertTrue(set.getUserAgentString().endsWith(", autoin_android_1.0.1"));
		assertTrue(set.getJavaScriptEnabled());
		assertTrue(set.getUseWideViewPort());
		assertFalse(set.supportZoom());
		assertEquals(100, set.getTextZoom());
		assertTrue(set.supportMultipleWindows());
	}

	@Test
	public void linksOpenDialerPlayerOrLoadInPlace() {
		assertTrue(client.shouldOverrideUrlLoading(webview, "tel:0212345678"));
		assertEquals(Intent.ACTION_DIAL, next().getAction());

		assertTrue(client.shouldOverrideUrlLoading(webview, "https://youtu.be/abc"));
		assertEquals("https://youtu.be/abc", next().getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webview, "http://www.portal.example/news"));
		assertEquals("http://www.portal.example/news", shadowOf(webview).getLastLoadedUrl());

		// From here on, startActivity throws when no installed activity resolves the intent, as on
		// a device with no matching apps.
		shadowOf(activity.getApplication()).checkActivities(true);
		// With strict resolution on, the video link is no longer taken over and is left to the web
		// view.
		assertFalse(client.shouldOverrideUrlLoading(webview, "http://www.portal.example/a.mp4"));
		// 다이얼러도 스토어 앱도 없는 기기: 앱이 죽지 않고 웹뷰도 그 링크를 열지 않는다
		assertTrue(client.shouldOverrideUrlLoading(webview, "tel:0212345678"));
		assertTrue(client.shouldOverrideUrlLoading(webview, "market://details?id=com.example.scan"));
	}

	@Test
	public void intentAndMarketLinksOpenAppOrStore() {
		String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end";
		assertTrue(client.shouldOverrideUrlLoading(webview, link));
		// With nothing installed for the package, the intent link falls back to the store page for
		// the package named in the link.
		assertEquals("market://details?id=com.example.scan", next().getDataString());

		ComponentName app = new ComponentName("com.example.scan", "com.example.scan.Main");
		// Registering a launcher activity for the package makes it resolvable, so the same link
		// now opens the app with the intent's scheme as data.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
		assertTrue(client.shouldOverrideUrlLoading(webview, link));
		Intent opened = next();
		assertEquals("zxing://scan/", opened.getDataString());
		assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

		assertTrue(client.shouldOverrideUrlLoading(webview, "market://details?id=com.example.scan"));
		Intent market = next();
		assertEquals("market://details?id=com.example.scan", market.getDataString());
		assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void popupOpensOnTopAndCloses() {
		WebView popup = openPopup();
		assertEquals(2, activity.main.getChildCount());
		assertSame(popup, activity.main.getChildAt(1));
		assertTrue(popup.getSettings().getUserAgentString().endsWith(", autoin_android_1.0.1"));
		assertTrue(shadowOf(popup).getWebViewClient() instanceof MainActivity.EdailyWebViewClient);

		shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
		assertEquals(1, activity.main.getChildCount());
	}

	@Test
	public void backGoesBackThenClosesPopupThenExitsOnSecondPress() {
		// While history exists, back only navigates the web view.
		shadowOf(webview).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webview).getGoBackInvocations());
		shadowOf(webview).setCanGoBack(false);

		openPopup();
		// With a popup open and no history, back removes the popup and shows no toast.
		activity.onBackPressed();
		assertEquals(1, activity.main.getChildCount());
		assertEquals(0, ShadowToast.shownToastCount());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.back_info), ShadowToast.getTextOfLatestToast());
		// Moving the clock 4 seconds past the first toast ends the exit window, so the next press
		// shows a second toast instead of finishing.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		activity.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());

		// This press follows at once, inside the window, so the activity finishes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sslErrorCancelsLoadAndShowsToast() {
		// A shadow-made handler records whether cancel() was called.
		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		client.onReceivedSslError(webview, handler,
				new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://www.portal.example/"));
		assertTrue(shadowOf(handler).wasCancelCalled());
		assertEquals(1, ShadowToast.shownToastCount());
	}
}

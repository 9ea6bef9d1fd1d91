/*
 * Hosts a web portal in a full-screen WebView and sends links the page cannot handle to other
 * apps. onCreate inflates the layout, gives each WebView the two inner client classes and loads
 * the start URL. Pages that open new windows get extra WebViews stacked in the same
 * RelativeLayout. The back key goes back in history, then closes stacked windows, then needs a
 * second press within three seconds to finish. The static context field points at the live
 * activity from init until onDestroy.
 */
package com.belridex.kr.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URISyntaxException;

public class MainActivity extends Activity {
	WebView webview;
	RelativeLayout main;
	public static Context context;
	final String url = "http://www.portal.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated before init, because init wires the views that findViewById
		// returns.
		setContentView(R.layout.activity_main);

		init();
		// init applies the clients and settings first, so the first load already uses them.
		setContent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context = null;
	}

	private void init() {
		context = this;
		main = findViewById(R.id.main);
		webview = findViewById(R.id.webview);
		webview.setWebViewClient(new EdailyWebViewClient());
		webview.setWebChromeClient(new EdailyWebChromeClient());

		setWebSettings(webview);
	}

	private void setContent() {
		webview.loadUrl(url);
	}

	@TargetApi(14)
	private void setFont(WebSettings set) {
		// Above API 14, text zoom is fixed at 100 percent so the system font-size setting does not
		// scale page text.
		if (Build.VERSION.SDK_INT > 14) {
			set.setTextZoom(100);
		}
	}

	/**
	 * Applied to the main view and to each popup from onCreateWindow, so every window shares these
	 * settings and the user agent.
	 */
	private void setWebSettings(WebView webview) {
		webview.setHorizontalScrollBarEnabled(true);
		webview.setPadding(0, 0, 0, 0);

		WebSettings set = webview.getSettings();
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		// 한글 깨짐 현상을 수정하기 위해서 UTF-8 처리 필수....
		set.setDefaultTextEncodingName("UTF-8");
		set.setLightTouchEnabled(false);
		// 화면 확대 축소 컨트롤러 사용 안함
		set.setBuiltInZoomControls(false);
		set.setSupportZoom(false);
		// 자바스크립트 사용
		set.setJavaScriptEnabled(true);
		// 웹뷰화면에 맞춤
		set.setUseWideViewPort(true);
		// 최대한 image load 부터
		set.setLoadsImagesAutomatically(true);
		set.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// android javascript window open
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		// Together with the previous line, this routes window.open to onCreateWindow.
		set.setSupportMultipleWindows(true);
		setFont(set);

		PackageManager pm = getPackageManager();
		String pName = getPackageName();
		// This fallback stays when the package lookup throws NameNotFoundException.
		String version = "1.0.1";
		try {
			PackageInfo pInfo = pm.getPackageInfo(pName, 0);
			version = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e1) {
		}
		String userAgent = set.getUserAgentString();
		// Appends a marker and the version, e.g. versionName 2.3 gives "<default agent>,
		// autoin_android_2.3".
		set.setUserAgentString(userAgent + ", autoin_android_" + version);
	}

	@Override
	public void onBackPressed() {
		WebView web = webview;
		// Scans the children from last to first for the topmost WebView; i ends at its index, or
		// at -1 if none is found, and web then stays the main view.
		int i = main.getChildCount() - 1;
		for (; i > -1; i--) {
			if (main.getChildAt(i) instanceof WebView) {
				web = (WebView) main.getChildAt(i);
				break;
			}
		}

		if (web.canGoBack()) {
			web.goBack();
		} else if (!web.canGoBack() && i > 0) {
			web.destroy();
			main.removeView(web);
		} else {
			startHandlePressBackeyTwice();
		}

	}

	/**
	 * Non-null only during the three-second window after the first back press at the root.
	 */
	CountDownTimer observeSecondBackKey = null;

	private void startHandlePressBackeyTwice() {
		if (observeSecondBackKey != null) {
			observeSecondBackKey.cancel();
			finish();
		} else {
			Toast.makeText(this, R.string.back_info, Toast.LENGTH_SHORT).show();
			// 3000 ms in total with 1000 ms ticks; the ticks do nothing, and onFinish clears the
			// field so the next press starts over.
			observeSecondBackKey = new CountDownTimer(1000 * 3, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					observeSecondBackKey = null;
				}
			};
			observeSecondBackKey.start();
		}
	}

	public class EdailyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// The popup gets the same clients and settings as the main view, so its links and
			// windows are handled the same way.
			WebView newWebView = new WebView(view.getContext());

			newWebView.setWebViewClient(new EdailyWebViewClient());
			newWebView.setWebChromeClient(new EdailyWebChromeClient());

			setWebSettings(newWebView);

			// The new view must be handed back through the transport and the message sent, or the
			// opened window's content never loads.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			// Added last, so it draws on top and onBackPressed finds it first.
			main.addView(newWebView, RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			window.destroy();
			main.removeView(window);
		}

	}

	public class EdailyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// tel links open the dialer; a failure only prints the stack trace, and the final
			// return true still stops the WebView from loading the link.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				if (url.contains("youtube") || url.endsWith(".mp4")
						|| url.endsWith(".swf") || url.contains("youtu.be")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						startActivity(intent);
						return true;
					} catch (ActivityNotFoundException e) {
						// Returning false lets the WebView load the video URL itself when no app
						// handles it.
						return false;
					}
				}
				// intent 처리.
				else if (url != null && url.startsWith("intent:")) {
					try {
						Intent intent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						restrictToBrowsable(intent);
						// A launch intent for the target package shows whether it is installed; if
						// not, the store details page for that package opens instead.
						Intent existPackage = getPackageManager()
								.getLaunchIntentForPackage(
										intent.getPackage());
						if (existPackage != null) {
							startActivity(intent);
						} else {
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://details?id="
									+ intent.getPackage()));
							startActivity(marketIntent);
						}
						return true;
					} catch (Exception e) {
						// On any failure this falls through to the final return true, so the URL
						// is consumed without loading.
						e.printStackTrace();
					}
				}

				else if (url != null && url.startsWith("market://")) {
					try {
						Intent intent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							restrictToBrowsable(intent);
							startActivity(intent);
						}
						return true;
					} catch (URISyntaxException | ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}

				else {
					// Ordinary links load in the view that asked for them, which may be a popup.
					view.loadUrl(url);
				}
			}
			return true;
		}

		private void restrictToBrowsable(Intent intent) {
			// The added category and the cleared component and selector make the intent resolve
			// only to activities that declare themselves browsable.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			if (Build.VERSION.SDK_INT >= 15) {
				intent.setSelector(null);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// super.onReceivedSslError cancels the load by default, so the toasts below only
			// inform the user.
			super.onReceivedSslError(view, handler, error);

			switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
				Toast.makeText(MainActivity.this,
						"\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd??\ufffd\ufffd?\ufffd\ufffd \ufffd???\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd? \ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd?.\n", Toast.LENGTH_SHORT)
						.show();
				break;
			case SslError.SSL_EXPIRED:
				Toast.makeText(MainActivity.this,
						"\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd??\ufffd\ufffd?\ufffd\ufffd \ufffd???\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd? \ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd?.\n", Toast.LENGTH_SHORT).show();
				break;
			case SslError.SSL_IDMISMATCH:
				Toast.makeText(MainActivity.this,
						"\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd??\ufffd\ufffd?\ufffd\ufffd \ufffd???\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd? \ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd?.\n",
						Toast.LENGTH_SHORT).show();
				break;
			case SslError.SSL_UNTRUSTED:
				Toast.makeText(MainActivity.this,
						"\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd??\ufffd\ufffd?\ufffd\ufffd \ufffd???\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd? \ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd?.\n",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(MainActivity.this,
						"\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd??\ufffd\ufffd?\ufffd\ufffd \ufffd???\ufffd\ufffd \ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd? \ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd?\ufffd\ufffd\ufffd\ufffd\ufffd?.\n", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

}

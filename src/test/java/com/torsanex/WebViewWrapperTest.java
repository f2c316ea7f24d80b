/*
 * Robolectric tests drive WebViewWrapper from a freshly set-up Activity. Each test opens a wrapper
 * whose callback records successful results, then plays the page's part by posting messages
 * through the JavaScript interface the web view registered. The tests then check the popup
 * window's size and attachment, back navigation, cookies and the intents the wrapper starts. Sizes
 * are checked against the display metrics, with points converted to pixels at dpi/72.
 */
package com.torsanex;

import static com.torsanex.ServerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewWrapperTest
{
	/**
	 * Rebuilt before each test by startActivity, so every wrapper gets a freshly set-up activity.
	 */
	private Activity activity;
	/**
	 * Argument maps that the wrapper passed to onSuccess, in order; tests wait for it to become
	 * non-empty.
	 */
	private final List<Map<String, String>> completed = new ArrayList<>();

	@Before
	public void startActivity()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Errors are dropped, so a failing wrapper shows only as completed staying empty.
	 */
	private WebViewWrapper open()
	{
		return new WebViewWrapper(activity, new Callback<Map<String, String>>()
		{
			@Override
			public void onSuccess(Map<String, String> arguments)
			{
				completed.add(arguments);
			}

			@Override
			public void onError(TorsaNexError error)
			{
			}
		});
	}

	/** Sends a message as the page does, through the bridge that the web view holds. */
	private static void post(WebViewWrapper wrapper, String type, Map<String, String> arguments)
	{
		// Fetches the object registered under this interface name, the same object that page
		// scripts call.
		JavascriptBridge bridge = (JavascriptBridge) shadowOf(wrapper.getWebView()).getJavascriptInterface("__UWebViewAndroidJavascriptBridge__");
		// The arguments are first encoded into one string, which is then nested as a value beside
		// the type, so the outer message is a flat string dictionary.
		bridge.postMessage(StringForm.encodeStringDictionary(Map.of("type", type, "arguments", StringForm.encodeStringDictionary(arguments))));
	}

	/** The popup's window, which holds the web view. */
	private static View window(WebViewWrapper wrapper)
	{
		return wrapper.getWebView().getRootView();
	}

	@Test
	public void thePageLoadsSizesAndCompletesThePopup() throws Exception
	{
		// Registers, in the shadow package manager, an activity that answers SENDTO intents with
		// the mailto scheme.
		ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addDataScheme("mailto");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, mailto);

		final WebViewWrapper wrapper = open();
		final WebView webView = wrapper.getWebView();
		await(() -> window(wrapper).isAttachedToWindow());
		wrapper.navigate("https://games.example/popup?supports=torsanex.extension.supports");
		// Checks the exact URL the shadow web view last loaded, which differs from the one passed
		// to navigate.
		await(() -> "https://games.example/popup?supports=c.e".equals(shadowOf(webView).getLastLoadedUrl()));

		// With devicePixelRatio 1 the width of 200 is expected unchanged, while the height of
		// 100000 is far taller than the screen.
		post(wrapper, "loaded", Map.of("width", "200", "height", "100000", "devicePixelRatio", "1"));
		await(() -> webView.getVisibility() == View.VISIBLE);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams size = window(wrapper).getLayoutParams();
		assertEquals(200, size.width);
		// The height is capped at the screen height less two margins of 5 points, each at ydpi/72
		// pixels, plus 4; at 160 dpi that is heightPixels minus about 22.2, truncated, plus 4.
		assertEquals((int) (metrics.heightPixels - 2 * 5f * metrics.ydpi / 72f) + 4, size.height);

		// The page has gone on to a second page of its own.
		shadowOf(webView).pushEntryToHistory("https://games.example/popup");
		// Two history entries let the web view go back, so the back key should be taken by it
		// rather than passed on.
		shadowOf(webView).pushEntryToHistory("https://games.example/next");
		// Robolectric's WebView hands no key to its listener, so the test calls it as View does.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		// true means the listener consumed the key, and exactly one goBack call follows.
		assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		post(wrapper, "complete", Map.of("score", "7"));
		// The completed arguments reach onSuccess unchanged, and afterwards the popup detaches.
		await(() -> !completed.isEmpty());
		assertEquals(Map.of("score", "7"), completed.get(0));
		await(() -> !webView.isAttachedToWindow());
	}

	@Test
	public void cookiesAreReadAsAMapAndAsTextAndRemoved()
	{
		WebViewWrapper.initCookieManager(activity);
		CookieManager.getInstance().setCookie("https://games.example", "a=1");
		CookieManager.getInstance().setCookie("https://games.example", "b=x=y");
		Map<String, String> cookies = WebViewWrapper.getCookiesAsMap("https://games.example");
		// Only the first '=' splits the name from the value, so b keeps x=y.
		assertEquals(Map.of("a", "1", "b", "x=y"), cookies);
		// getCookies returns the same map as StringForm text.
		assertEquals(cookies, StringForm.decodeStringDictionary(WebViewWrapper.getCookies("https://games.example")));
		WebViewWrapper.removeAllCookies();
		assertTrue(WebViewWrapper.getCookiesAsMap("https://games.example").isEmpty());
	}

	@Test
	public void rotationShowsThePopupAgainAtTheNewWidth() throws Exception
	{
		final WebViewWrapper wrapper = open();
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The popup first opens to show the loading indicator; nothing resizes it after that.
		await(() -> window(wrapper).getLayoutParams().height == 4 + (int) (50f * metrics.ydpi / 72f));
		// onDestroy detaches the window, while the same wrapper is reused by onCreate below.
		wrapper.onDestroy(activity);
		assertFalse(window(wrapper).isAttachedToWindow());

		RuntimeEnvironment.setQualifiers("+land");
		wrapper.onCreate(activity);
		// Runs the work that onCreate posted to the main looper before the window is checked.
		shadowOf(activity.getMainLooper()).idle();
		DisplayMetrics rotated = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(rotated);
		// Confirms the landscape qualifier swapped the display, so the new width exceeds the old
		// height.
		assertTrue(rotated.widthPixels > metrics.heightPixels);
		assertTrue(window(wrapper).isAttachedToWindow());
		// In landscape the width is the screen width less two 5-point margins, truncated.
		assertEquals((int) (rotated.widthPixels - 2 * 5f * rotated.xdpi / 72f), window(wrapper).getLayoutParams().width);
	}

	@Test
	public void thePagesEmailAndTextOpenTheMatchingApps()
	{
		WebViewWrapper wrapper = open();
		post(wrapper, "email", Map.of("to", "friend@games.example", "subject", "Join", "body", "Play with me"));
		// The started intent is read right after posting, without awaiting.
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:friend@games.example", email.getDataString());
		assertEquals("Join", email.getStringExtra(Intent.EXTRA_SUBJECT));
		post(wrapper, "text", Map.of("number", "5550100", "body", "Play with me"));
		Intent text = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("smsto:5550100", text.getDataString());
	}
}

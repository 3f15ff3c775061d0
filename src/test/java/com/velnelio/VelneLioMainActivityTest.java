/*
 * Robolectric tests that launch VelneLioMainActivity and check its WebView, splash, notification
 * handling and backend calls. Before each test a local NotificationsApi starts listening on
 * base_url's port, and only then does Host.startApp start Firebase and bind the messaging service;
 * after each test the server stops. Tests drive the activity through its controller or by calling
 * the WebView's client and chrome client directly. They then read the Robolectric shadows, the
 * "saved" preferences and what the backend recorded. Token fetches and HTTP calls finish on other
 * threads, so Host.runUntil keeps running the main looper until the expected state appears.
 */
package com.velnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velnelio.stubs.Host;
import com.velnelio.stubs.NotificationsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VelneLioMainActivityTest {
	private Context app;
	private String baseUrl;
	private NotificationsApi backend;

	@Before
	public void startAppAndBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		baseUrl = app.getString(R.string.base_url);
		// Uri.getPort gives -1 when base_url names no port, and InetSocketAddress rejects that, so
		// base_url must carry an explicit port for these tests to start.
		backend = new NotificationsApi(Uri.parse(baseUrl).getPort());
		// Firebase and the messaging service must be set up before any activity launches, because
		// the activity asks Firebase for a push token.
		Host.startApp();
	}

	@After
	public void stopBackend() {
		// Each test binds a new server to the same port, so without this stop the next test's
		// HttpServer.create would fail to bind.
		backend.stop();
	}

	private ActivityController<VelneLioMainActivity> launch(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so
		// every test begins with a resumed activity.
		return Robolectric.buildActivity(VelneLioMainActivity.class, intent).setup();
	}

	/** Launches the activity and waits until it has loaded the web app with its token. */
	private VelneLioMainActivity launchLoaded(Intent intent) throws InterruptedException {
		VelneLioMainActivity activity = launch(intent).get();
		// getLastLoadedUrl stays null until loadUrl is called, and the test treats that call as
		// the point where the token has arrived; after ten seconds runUntil gives false and the
		// assertion fails.
		assertTrue(Host.runUntil(() -> shadowOf(webView(activity)).getLastLoadedUrl() != null));
		return activity;
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity activity) {
		return shadowOf(webView(activity)).getWebViewClient();
	}

	private SharedPreferences saved() {
		return app.getSharedPreferences("saved", Context.MODE_PRIVATE);
	}

	private Map<String, String> awaitDevice(String key, String value) throws InterruptedException {
		// Devices are keyed by token and hold only their latest registration, so a re-registration
		// with a new userId replaces the old map rather than adding one.
		Predicate<Map<String, String>> matches = device -> value.equals(device.get(key));
		assertTrue(Host.runUntil(() -> backend.devices().values().stream().anyMatch(matches)));
		return backend.devices().values().stream().filter(matches).findFirst().get();
	}

	private void receiveError(Activity activity) {
		WebView webView = webView(activity);
		// The proxy answers getUrl with the page the WebView currently shows and isForMainFrame
		// with true, so the client treats the error as a failure of the main page.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{WebResourceRequest.class},
				(proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(webView.getUrl()) : method.getName().equals("isForMainFrame"));
		client(activity).onReceivedError(webView, request, new WebResourceError() {
			@Override
			public int getErrorCode() {
				// A host-lookup error with Chromium's matching description is what a WebView
				// reports when the device is offline.
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		});
	}

	/** Tells the client that the current page finished, as the WebView would. */
	private static void finishPage(WebView webView) {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
	}

	private static WebView openPopup(Activity activity) {
		// onCreateWindow must put the new WebView into the message's transport; reading it back
		// here lets the tests drive the popup. The two flags passed mean the popup is not a dialog
		// and was opened by a user gesture.
		WebView.WebViewTransport transport = webView(activity).new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowOf(webView(activity)).getWebChromeClient().onCreateWindow(webView(activity), false, true, message));
		return transport.getWebView();
	}

	@Test
	public void startAsksForNotificationsAndSetsUpTheWebView() {
		VelneLioMainActivity activity = launch(null).get();

		// The notification permission request is made during setup, before any page has loaded.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		WebView webView = webView(activity);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
		assertTrue(webView.getSettings().supportMultipleWindows());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());

		RelativeLayout container = activity.findViewById(R.id.container);
		// The insets are 1, 24, 3 and 48; only the top (24) and bottom (48) paddings are asserted,
		// so the side insets are not checked.
		ViewCompat.dispatchApplyWindowInsets(container, new WindowInsetsCompat.Builder()
				.setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
		assertEquals(24, container.getPaddingTop());
		assertEquals(48, container.getPaddingBottom());
	}

	@Test
	public void splashBackgroundFollowsRotation() {
		ActivityController<VelneLioMainActivity> controller = launch(null);
		ImageView splash = controller.get().findViewById(R.id.imageLoading1);
		assertEquals(R.drawable.bg, shadowOf(splash.getBackground()).getCreatedFromResId());

		// Both the display rotation and the configuration orientation are changed, so the test
		// passes whichever of the two the activity reads.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(R.drawable.bg_land, shadowOf(splash.getBackground()).getCreatedFromResId());
	}

	@Test
	public void registersTheTokenAndTheUserIdOnceStored() throws Exception {
		launchLoaded(null);
		String token = saved().getString("Token", null);
		// The push token is stored twice, under "Token" and under "pushId", with the same value.
		assertEquals(token, saved().getString("pushId", null));
		Map<String, String> device = awaitDevice("token", token);
		assertEquals("2", device.get("serviceId"));
		assertEquals("com.velnelio", device.get("appId"));
		assertEquals("velnelio", device.get("businessCustomSlug"));
		// The first registration has no userId because nothing is stored under "UserId" yet.
		assertNull(device.get("userId"));

		// commit() writes synchronously, so the next launch sees the stored id. That launch
		// registers the same token again, and the backend replaces its entry, now with userId 42.
		saved().edit().putString("UserId", "42").commit();
		launchLoaded(null);
		assertEquals(token, awaitDevice("userId", "42").get("token"));
	}

	@Test
	public void loadsTheWebAppWithThePushQueryAndPostsTheOpen() throws Exception {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// A notification posted before launch lets the test check that opening the activity clears
		// every existing notification.
		notifications.notify(1, new Notification.Builder(app, "earlier").setSmallIcon(R.drawable.ic_stat_notify).build());
		String url = shadowOf(webView(launchLoaded(null))).getLastLoadedUrl();
		// The plain launch URL is base_url plus "velnelio?ts=", exactly 17 digits, then a fixed
		// origin and utm suffix.
		assertTrue(url, url.matches(Pattern.quote(baseUrl + "velnelio?ts=") + "\\d{17}"
				+ Pattern.quote("&origin=ANDROID_APP&utm_source=app&utm_medium=android&utm_campaign=velnelio")));
		assertEquals(0, shadowOf(notifications).size());

		Intent push = new Intent(app, VelneLioMainActivity.class)
				.putExtra("queryString", "promo=5&utm_source=push").putExtra("pushDate", "2026-12-01 10:20:30.123");
		url = shadowOf(webView(launchLoaded(push))).getLastLoadedUrl();
		// With a queryString extra, its pairs go between ts and origin. Because matches() covers
		// the whole URL, the default utm_medium and utm_campaign are also shown to be absent.
		assertTrue(url, url.matches(".*\\?ts=\\d{17}&promo=5&utm_source=push&origin=ANDROID_APP"));
		String token = saved().getString("Token", null);
		// The open is posted to the notifications path with the stored token and the pushDate
		// extra unchanged, for example {token, "2026-12-01 10:20:30.123"}.
		assertTrue(Host.runUntil(() -> backend.opens().stream()
				.anyMatch(open -> open[0].equals(token) && open[1].equals("2026-12-01 10:20:30.123"))));
	}

	@Test
	public void notificationTapReloadsOnlyAfterAFailedLoad() throws Exception {
		ActivityController<VelneLioMainActivity> controller = launch(null);
		WebView webView = webView(controller.get());
		assertTrue(Host.runUntil(() -> webView.getUrl() != null));
		String page = webView.getUrl();
		Intent tap = new Intent(app, VelneLioMainActivity.class).putExtra("queryString", "promo=5");

		controller.newIntent(tap);
		// Idling the looper runs any work the new intent posted, so the unchanged URL shows that
		// nothing reloaded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, webView.getUrl());

		receiveError(controller.get());
		controller.newIntent(tap);
		// "&promo=5&" only matches when the pair sits inside the query, between ts and origin, as
		// in a full reload.
		assertTrue(Host.runUntil(() -> webView.getUrl().contains("&promo=5&")));
	}

	@Test
	public void backClicksThePageHeaderWhileTheWebViewHasFocus() throws Exception {
		VelneLioMainActivity unfocused = launch(null).get();
		unfocused.onBackPressed();
		// Without focus in the WebView, back falls through to the default handling and finishes
		// the activity.
		assertTrue(unfocused.isFinishing());

		VelneLioMainActivity activity = launchLoaded(null);
		WebView webView = webView(activity);
		finishPage(webView);
		// A real WebView's provider takes focus through View's own handling; Robolectric's refuses it.
		ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
				ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
		assertTrue(webView.isFocused());
		activity.onBackPressed();
		// With focus, back evaluates JavaScript that clicks the page's header button instead of
		// leaving.
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'md_header_navigation_left_button')[0].click()"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void actsOnMessagesFromBaseUrlPagesOnly() throws Exception {
		VelneLioMainActivity activity = launchLoaded(null);
		WebView webView = webView(activity);
		WebViewClient client = client(activity);
		// Clearing earlier starts makes getNextStartedActivity below return only what these
		// messages start.
		shadowOf(activity).clearNextStartedActivities();
		// A message is a base_url link whose fragment is "#js:" followed by URL-encoded JSON of an
		// operation "o" and its "data". The client returns false for it, stores UserId 42,
		// registers it and evaluates a script that turns autocomplete off.
		assertFalse(client.shouldOverrideUrlLoading(webView, baseUrl + "home#js:{%22o%22:%22UserId%22,%22data%22:%2242%22}"));
		assertEquals("42", saved().getString("UserId", null));
		awaitDevice("userId", "42");
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("setAttribute('autocomplete','off')"));

		String external = baseUrl + "pay#js:{%22o%22:%22openExternalUrl%22,%22data%22:%22https://pay.example/checkout%22}";
		client.shouldOverrideUrlLoading(webView, external);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://pay.example/checkout"), view.getData());

		// A message whose JSON is cut off still goes through without an exception.
		client.shouldOverrideUrlLoading(webView, baseUrl + "pay#js:{%22o%22:%22openExternalUrl%22");
		webView.loadUrl("https://other.example/page");
		// The message URL still starts with base_url, but after the WebView moves to another site
		// nothing starts, so the check uses the WebView's current page and not the message link.
		client.shouldOverrideUrlLoading(webView, external);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void finishedPageShowsTheWebViewAndARedirectClosesThePopup() throws Exception {
		VelneLioMainActivity activity = launchLoaded(null);
		finishPage(webView(activity));
		// Finishing a page hides the splash and shows the WebView.
		assertEquals(View.GONE, activity.findViewById(R.id.imageLoading1).getVisibility());
		assertEquals(View.VISIBLE, webView(activity).getVisibility());

		WebView popup = openPopup(activity);
		WebViewClient popupClient = shadowOf(popup).getWebViewClient();
		// A finished page at a login.php URL keeps the popup attached; the next finished URL with
		// redirect_uri detaches it.
		popupClient.onPageFinished(popup, "https://auth.example/login.php?redirect_uri=back");
		assertSame(activity.findViewById(R.id.container), popup.getParent());
		popupClient.onPageFinished(popup, "https://auth.example/done?redirect_uri=back");
		assertNull(popup.getParent());
	}

	@Test
	public void loadErrorBeforeTheFirstPageOffersARetry() throws Exception {
		VelneLioMainActivity activity = launchLoaded(null);
		WebView webView = webView(activity);
		String page = webView.getUrl();
		receiveError(activity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The error dialog's title is read from appcompat's alertTitle view.
		assertEquals("¡Atención!", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		finishPage(webView);
		// While the error dialog is up, a finished page leaves the splash showing.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The retry button reloads the page that failed, and only that reload's finish hides the
		// splash.
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		finishPage(webView);
		assertEquals(View.GONE, activity.findViewById(R.id.imageLoading1).getVisibility());

		receiveError(activity);
		// After a page has loaded, a further error shows no new dialog; the latest dialog is still
		// the first one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void windowOpenAddsAPopupOverThePageAndWindowCloseRemovesIt() {
		VelneLioMainActivity activity = launch(null).get();
		RelativeLayout container = activity.findViewById(R.id.container);
		WebView popup = openPopup(activity);
		// The popup is added as the container's last child, so it draws over the main WebView.
		assertSame(popup, container.getChildAt(container.getChildCount() - 1));
		assertTrue(popup.getSettings().getJavaScriptEnabled());
		assertSame(activity, popup.getContext());
		shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
		assertNull(popup.getParent());
	}
}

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

import java.lang.reflect.Proxy;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VelneLioMainActivityTest {
	private Context app;
	private String baseUrl;
	private NotificationsApi backend;

	@Before
	public void startAppAndBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		baseUrl = app.getString(R.string.base_url);
		backend = new NotificationsApi(Uri.parse(baseUrl).getPort());
		Host.startApp();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private ActivityController<VelneLioMainActivity> launch(Intent intent) {
		return Robolectric.buildActivity(VelneLioMainActivity.class, intent).setup();
	}

	/** Launches the activity and waits until it has loaded the web app with its token. */
	private VelneLioMainActivity launchLoaded(Intent intent) throws InterruptedException {
		VelneLioMainActivity activity = launch(intent).get();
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
		assertTrue(Host.runUntil(() -> backend.devices().values().stream().anyMatch(d -> value.equals(d.get(key)))));
		return backend.devices().values().stream().filter(d -> value.equals(d.get(key))).findFirst().get();
	}

	private void receiveError(Activity activity) {
		WebView webView = webView(activity);
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{WebResourceRequest.class},
				(proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(webView.getUrl()) : method.getName().equals("isForMainFrame"));
		client(activity).onReceivedError(webView, request, new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		});
	}

	private static WebView openPopup(Activity activity) {
		WebView.WebViewTransport transport = webView(activity).new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowOf(webView(activity)).getWebChromeClient().onCreateWindow(webView(activity), false, true, message));
		return transport.getWebView();
	}

	@Test
	public void startAsksForNotificationsAndSetsUpTheWebView() {
		VelneLioMainActivity activity = launch(null).get();

		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		WebView webView = webView(activity);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
		assertTrue(webView.getSettings().supportMultipleWindows());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());

		RelativeLayout container = activity.findViewById(R.id.container);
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

		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(R.drawable.bg_land, shadowOf(splash.getBackground()).getCreatedFromResId());
	}
}

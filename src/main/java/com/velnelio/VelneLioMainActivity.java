/*
 * Shows the site built from the base_url and alias string resources in one web view, and registers
 * the device's Firebase messaging token with the back end. onCreate sets up the layout, loading
 * image and web view, then starts two separate token fetches. updateDeviceToken posts the token
 * with any saved user id; update builds the page URL from the intent's notification extras, loads
 * it and posts a statistics hit. The "saved" preferences file is shared with the messaging service
 * and with the page, which stores a UserId through intercepted "js:" URLs. The mainPageLoaded and
 * wvLoadFailed flags decide when load errors show a retry dialog and when a new intent reloads the
 * page.
 */
package com.velnelio;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VelneLioMainActivity extends AppCompatActivity {
	
	/**
	 * Extra keys the messaging service puts in the notification's tap intent; update() reads the
	 * query string and the push date.
	 */
	public static final String NOTIFICATION_QUERY_STRING = "queryString";
	public static final String NOTIFICATION_PUSH_ID = "pushId";
	public static final String PUSH_DATE = "pushDate";

	private ImageView loading;
	private WebView wv;
	private WebView wvPop;
	/**
	 * Set by the first finished load without error and cleared by update(); once true, later load
	 * errors are ignored instead of showing the retry dialog.
	 */
	private boolean mainPageLoaded;
	/**
	 * Set by onReceivedError before the main page loads; while set, onPageFinished does nothing
	 * and onNewIntent reloads from the new intent.
	 */
	private boolean wvLoadFailed;
	private RelativeLayout container;
	/**
	 * One queue for the process, shared with VelneLioMessagingService: each new queue starts
	 * dispatcher threads that never stop.
	 */
	private static RequestQueue requestQueue;

	/** onNewToken runs off the main thread, hence synchronized. */
	static synchronized RequestQueue getRequestQueue(Context context) {
		// Built from the application context, so the long-lived queue keeps no reference to the
		// activity or service that first asked for it.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	@SuppressLint({"SetJavaScriptEnabled", "MissingPermission"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A partir de Android 13 se pide al usuario el permiso para mostrar notificaciones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.POST_NOTIFICATIONS)) {
				// Request code 1 has no result handler in this class, so a refusal is not acted on
				// here.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
			}
		}
		setContentView(R.layout.activity_main);

		this.container = findViewById(R.id.container);
		// Pads the container by the system bar insets so the page is not drawn under the status or
		// navigation bar; returning CONSUMED keeps child views from applying the same insets
		// again.
		ViewCompat.setOnApplyWindowInsetsListener(this.container, (view, insetsCompat) -> {
			Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		// Session cookies are kept; they are flushed to storage after each finished page and when
		// the page reports a UserId.
		CookieManager.getInstance().setAcceptCookie(true);

		this.loading = findViewById(R.id.imageLoading1);
		// Only ROTATION_0 counts as portrait, so 90, 180 and 270 all get the landscape background;
		// it is set only while the loading image is still showing.
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		if (rotation == Surface.ROTATION_0) {
			if (loading.getVisibility() == View.VISIBLE) {
				loading.setBackgroundResource(R.drawable.bg);
			}
		} else {
			if (loading.getVisibility() == View.VISIBLE) {
				loading.setBackgroundResource(R.drawable.bg_land);
			}
		}

		wv = findViewById(R.id.webView1);
		// JavaScript and multiple windows let window.open reach
		// CustomWebChromeClient.onCreateWindow; scripts are also run by onBackPressed and
		// disableAutoCompleteIn.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setSupportMultipleWindows(true);
		wv.setWebViewClient(new CustomWebViewClient());
		wv.setWebChromeClient(new CustomWebChromeClient());

		// Both calls fetch the token on their own and may finish in either order; registration and
		// page load do not wait for each other.
		updateDeviceToken();
		update(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A notification tapped while the page is fine only brings the activity forward; the page
		// is rebuilt only after a failed load. getIntent keeps returning the first intent, since
		// setIntent is not called.
		if ((getIntent() == null) || this.wvLoadFailed) {
			update(intent);
		}
		super.onNewIntent(intent);
	}

	private void updateDeviceToken() {
		// The reference carries the token from the success listener to the complete listener,
		// which runs after success, failure or cancellation; null there means failure,
		// cancellation or an empty token.
		AtomicReference<String> deviceToken = new AtomicReference<>(); // Reference al token del dispositivo
		FirebaseMessaging.getInstance().getToken()
				.addOnSuccessListener(token -> {
					if (!TextUtils.isEmpty(token)) {
						Log.d("TOKEN:", "Retrieved Successfully 1: " + token);
						deviceToken.set(token);
					} else {
						Log.w("TOKEN:", "Token should not be null...");
					}
				})
				.addOnFailureListener(e -> {
					// Se ignora el fallo; el token queda sin valor.
				})
				.addOnCanceledListener(() -> {
					// Se ignora la cancelación; el token queda sin valor.
				})
				.addOnCompleteListener(task -> {
					if (deviceToken.get() == null) {
						Log.i("NO TOKEN FOUND", "(deviceToken.get() returned null");
					} else {
						updateTokenAndUserOnBE(deviceToken.get());
					}
				});
	}

	private void updateTokenAndUserOnBE(String refreshedToken) {
		Log.d("refreshedToken", refreshedToken);
		String appPackage = getApplication().getPackageName();
		String businessCustomSlug = getResources().getString(R.string.alias);

		// Values are joined raw into the query string, so base_url must end in "/".
		String regIdServerUrl = getResources().getString(R.string.base_url) + "notifications-api/v1/deviceTokens?serviceId=2&token=" + refreshedToken + "&appId=" + appPackage + "&businessCustomSlug=" + businessCustomSlug;
		Log.d("url: ", regIdServerUrl);

		// VelneLioMessagingService uses the same "saved" file and keys.
		SharedPreferences cache = VelneLioMainActivity.this.getApplicationContext().getSharedPreferences("saved" , Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cache.edit();
		// Stored under both keys, as onNewToken does.
		editor.putString("Token", refreshedToken);
		editor.putString("pushId", refreshedToken);
		editor.apply();

		// UserId is written by shouldOverrideUrlLoading; with "42" stored, the URL ends
		// "&businessCustomSlug=<alias>&userId=42", and an empty value adds nothing.
		String userId = cache.getString("UserId", "");

		if (!userId.isEmpty()) {
			regIdServerUrl = regIdServerUrl + "&userId=" + userId;
			Log.d("url: ", regIdServerUrl);
		}

		// Response and error are both ignored; registration is sent again only when this method or
		// onNewToken runs again.
		StringRequest requestPost = new StringRequest(Request.Method.POST, regIdServerUrl, response -> {
			// No es necesario realizar ninguna acción aquí.
		}, error -> {
			// No es necesario realizar ninguna acción aquí.
		});
		getRequestQueue(this).add(requestPost);
	}

	/**
	 * The page is loaded only inside the complete listener with a token; if no token arrives, the
	 * loading image stays up.
	 */
	private void update(Intent intent) {
		AtomicReference<String> deviceToken = new AtomicReference<>(); // Reference al token del dispositivo
		FirebaseMessaging.getInstance().getToken()
				.addOnSuccessListener(token -> {
					if (!TextUtils.isEmpty(token)) {
						Log.d("TOKEN:", "Retrieved Successfully 2: " + token);
						deviceToken.set(token);
					} else {
						Log.w("TOKEN:", "Token should not be null...");
					}
				})
				.addOnFailureListener(e -> {
					// Se ignora el fallo; el token queda sin valor.
				})
				.addOnCanceledListener(() -> {
					// Se ignora la cancelación; el token queda sin valor.
				})
				.addOnCompleteListener(task -> {
					if (deviceToken.get() == null) {
						Log.i("NO TOKEN FOUND", "(deviceToken.get() returned null");
					} else {
						String token = deviceToken.get();
						NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						// Opening the page clears every notification this app has posted.
						manager.cancelAll(); // Se borran todas las notificaciones mostradas.

						// 17 digits, year down to milliseconds in the device's time zone, so each
						// load URL differs.
						String ts = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
						String urlString = getResources().getString(R.string.base_url) +
								getResources().getString(R.string.alias) + "?ts=" + ts;

						String wvUrl;
						String queryString = intent.getStringExtra(NOTIFICATION_QUERY_STRING);
						// The extra is appended raw after "&": queryString "section=news" gives
						// "<base><alias>?ts=<ts>&section=news&origin=ANDROID_APP".
						if(queryString == null){
							wvUrl = urlString;
						} else {
							wvUrl = urlString + "&" + queryString;
						}
						wvUrl = wvUrl + "&origin=ANDROID_APP";
						// Default campaign tags are added only when no "utm_" text is present; a
						// push carrying utm_source=mail keeps its own tags and gets none of these.
						if (!wvUrl.contains("utm_")) {
							wvUrl = wvUrl + "&utm_source=app&utm_medium=android&utm_campaign=" + getResources().getString(R.string.alias);
						}

						Log.d("url", wvUrl);
						// Resetting both flags makes the error handler and onPageFinished treat
						// this as a fresh main page load.
						wvLoadFailed = false;
						mainPageLoaded = false;
						wv.loadUrl(wvUrl);

						String pushDate = intent.getStringExtra(PUSH_DATE);
						SimpleDateFormat sdfTimezoneGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						sdfTimezoneGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
						// Without a push date, as on a normal launch, the current GMT time in the
						// service's format is used, so a statistics hit is posted on every load.
						pushDate = ((pushDate == null) ? sdfTimezoneGMT.format(new Date()) : pushDate);
						if (token != null) {
							// Uri.encode is needed because the date holds a space and colons; the
							// token is inserted as is.
							String statisticsUrl = getResources().getString(R.string.base_url) + "notifications-api/v1/notifications/" + token + "?date=" + Uri.encode(pushDate);
							Log.d("urlStatistics", statisticsUrl);

							StringRequest requestPost = new StringRequest(Request.Method.POST, statisticsUrl, response -> {
								// No es necesario realizar ninguna acción aquí.
							}, error -> {
								// No es necesario realizar ninguna acción aquí.
							});
							getRequestQueue(this).add(requestPost);
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// While the web view has focus, back clicks the page's first header left button instead of
		// leaving; if the page has no such element the script fails inside the page and nothing
		// happens.
		if (this.wv.isFocused()) {
			this.wv.evaluateJavascript("document.getElementsByClassName('md_header_navigation_left_button')[0].click();", null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Same rule as in onCreate: only ROTATION_0 uses the portrait background.
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		if (rotation == Surface.ROTATION_0) {
			if (this.loading.getVisibility() == View.VISIBLE)
				this.loading.setBackgroundResource(R.drawable.bg);
		} else {
			if (this.loading.getVisibility() == View.VISIBLE)
				this.loading.setBackgroundResource(R.drawable.bg_land);
		}
	}

	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Marks every textarea and input present when it runs; elements added later are covered
		 * only by a later run, on the next intercepted navigation or finished page.
		 */
		public void disableAutoCompleteIn(WebView view) {
			String js = "var textFields = document.getElementsByTagName('textarea');"
					+ "if (textFields) {"
					+ "    var i;"
					+ "    for( i = 0; i < textFields.length; i++) {"
					+ "        var txtField = textFields[i];"
					+ "        if(txtField) {"
					+ "            txtField.setAttribute('autocomplete','off');"
					+ "            txtField.setAttribute('autocorrect','off');"
					+ "            txtField.setAttribute('autocapitalize','off');"
					+ "            txtField.setAttribute('spellcheck','false');"
					+ "        }"
					+ "    }"
					+ "}"
					+ "textFields = document.getElementsByTagName('input');"
					+ "if (textFields) {"
					+ "    for( i = 0; i < textFields.length; i++) {"
					+ "        var txtField = textFields[i];"
					+ "        if(txtField) {"
					+ "            txtField.setAttribute('autocomplete','off');"
					+ "            txtField.setAttribute('autocorrect','off');"
					+ "            txtField.setAttribute('autocapitalize','off');"
					+ "            txtField.setAttribute('spellcheck','false');"
					+ "        }"
					+ "    }"
					+ "}";
			view.evaluateJavascript(js, null);
		}

		private boolean isPageFromBaseUrl(WebView view) {
			String current = view.getUrl();
			if (current == null) {
				return false;
			}
			Uri page = Uri.parse(current);
			Uri base = Uri.parse(getResources().getString(R.string.base_url));
			return base.getHost() != null
					&& base.getHost().equalsIgnoreCase(page.getHost())
					&& base.getScheme() != null
					&& base.getScheme().equalsIgnoreCase(page.getScheme())
					&& base.getPort() == page.getPort();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			disableAutoCompleteIn(view);
			// The page signals the app by navigating to a URL containing "js:"; the text after the
			// last "js:" is JSON with "o" and "data". Only %22 is decoded, so
			// "js:{%22o%22:%22UserId%22,%22data%22:%2242%22}" becomes {"o":"UserId","data":"42"}.
			if (url.contains("js:") && isPageFromBaseUrl(view)) {
				Log.d("JS", "JS: " + url);
				try {
					String[] split = url.split("js:");
					JSONObject json = new JSONObject(split[split.length-1].replaceAll("%22","\""));
					if(json.getString("o").equalsIgnoreCase("UserId")) {
						// Cookies are flushed with the new user id, then the token is registered
						// again so the back end gets the userId parameter.
						CookieManager.getInstance().flush();

						SharedPreferences cache = VelneLioMainActivity.this.getApplicationContext().getSharedPreferences("saved" , Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = cache.edit();
						editor.putString("UserId", json.getString("data"));
						editor.apply();
						updateDeviceToken();
					} else if (json.getString("o").equalsIgnoreCase("MPinitPoint") || json.getString("o").equalsIgnoreCase("openExternalUrl")) {
						// The "data" value is handed to another app through ACTION_VIEW.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("data")));
						VelneLioMainActivity.this.startActivity(i);
					}
				} catch (JSONException e) {
					// Malformed JSON or a missing "o" or "data" key lands here, since org.json
					// getString throws for absent keys; it is only logged.
					Log.d("JSONException", e.getMessage() != null ? e.getMessage() : "-");
				}

			}
			// Returning false lets the web view go on loading every URL, including the "js:" ones.
			return false;
		}

		// Se invoca cuando termina de cargar una página.
		@Override
		public void onPageFinished(WebView view, String url) {
			// While a load has failed, finished pages change nothing and the loading image stays
			// until a retry succeeds.
			if (!wvLoadFailed) {
				mainPageLoaded = true; // A partir de este punto la home de la app está cargada sin error. Luego de esto si hay un error es en algún sistema externo.

				disableAutoCompleteIn(view);

				CookieManager.getInstance().flush();
				System.out.println(wv.getUrl());
				loading.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);

				// Popups use this client too, so this runs for pages in either view; any finished
				// URL with redirect_uri but not login.php removes the popup.
				if (!(url.contains("login.php")) && url.contains("redirect_uri")) {
					if (wvPop != null) {
						wvPop.setVisibility(View.GONE);
						container.removeView(wvPop);
						wvPop = null;
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);

			// Errors after the main page loaded, for resources or later pages, show nothing.
			if (mainPageLoaded) {
				return; // Si la home de la app ya se cargó pero luego hay un error para cargar algo adentro, entonces no se muestra el mensaje de error de cara al usuario.
			}

			// Each error before the first good load, resource errors included, opens its own
			// dialog.
			wvLoadFailed = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(VelneLioMainActivity.this);
			builder.setTitle("¡Atención!");
			builder.setMessage("Ocurrió un error, por favor, verifique su conexión a internet y reintente.");
			builder.setCancelable(true);
			builder.setPositiveButton("CONTINUAR", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					String url = "";
					// Retry reloads the URL the web view reports; with none, the dialog closes
					// with the flag cleared and nothing is loaded.
					if (wv.getUrl() != null) {
						url = wv.getUrl();
					}
					Log.d("url", url);
					wvLoadFailed = false;
					if (!url.isEmpty()) wv.loadUrl(url);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// The popup is built on the activity, or it cannot show dropdowns and script dialogs.
			wvPop = new WebView(VelneLioMainActivity.this);
			wvPop.setVerticalScrollBarEnabled(false);
			wvPop.setHorizontalScrollBarEnabled(false);
			wvPop.setWebViewClient(new CustomWebViewClient());
			wvPop.setWebChromeClient(this);
			wvPop.getSettings().setJavaScriptEnabled(true);
			wvPop.getSettings().setSavePassword(false);
			wvPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			container.addView(wvPop);
			// The popup is handed to the opening view through the transport; sendToTarget must
			// follow setWebView, and returning true reports the window as created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(wvPop);
			resultMsg.sendToTarget();
			return true;
		}

		// window.close() in the popup removes it, as a finished redirect does.
		@Override
		public void onCloseWindow(WebView window) {
			// Only the tracked popup is removed; any other window passed in is left as it is.
			if (window == wvPop) {
				wvPop.setVisibility(View.GONE);
				container.removeView(wvPop);
				wvPop = null;
			}
		}
	}

}

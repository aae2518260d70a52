/*
 * Shows the web editor in an edge-to-edge WebView, loading the site's index either from the
 * network or, when no validated network exists or the main-frame load fails, from bundled assets
 * served by shouldInterceptRequest. Navigation is confined to https URLs on the site's host. The
 * FileBridge is disconnected at every page start, connected only after a trusted index page
 * finishes, and receives activity results. Floating selection menus gain paste and import items
 * that run page JavaScript.
 */
package pl.evtalor.edytor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.ActionMode;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

public final class EditorActivity extends Activity {
	private static final String HOME = BuildConfig.SITE_ORIGIN + "/";
	/**
	 * The only main-frame URL that is handed to another app instead of the WebView.
	 */
	private static final Uri UPDATE_APK = Uri.parse(HOME + "Uninotates.apk");

	private WebView editor;
	private FileBridge files;
	private String editorUrl;
	/**
	 * Volatile because shouldInterceptRequest reads it on a WebView thread while the UI thread
	 * writes it.
	 */
	private volatile boolean bundled;

	@Override @SuppressWarnings("deprecation")
	public void onCreate(Bundle state) {
		super.onCreate(state);
		var configuration = getResources().getConfiguration();
		int uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		boolean dark = uiMode == Configuration.UI_MODE_NIGHT_YES;
		int background = dark ? Color.rgb(28, 35, 31) : Color.WHITE;
		var root = new FrameLayout(this);
		root.setBackgroundColor(background);
		setContentView(root);
		getWindow().setDecorFitsSystemWindows(false);
		var controller = getWindow().getInsetsController();
		if (controller != null) {
			int lightBars = dark ? 0
					: WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
			// The mask covers both flags, so in dark mode a lightBars value of 0 clears them.
			controller.setSystemBarsAppearance(lightBars,
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
		}
		getWindow().setNavigationBarColor(Color.TRANSPARENT);
		// Including the IME makes the keyboard shrink the editor; consuming the insets stops them
		// from being applied again below.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			var area = insets.getInsets(WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
			view.setPadding(area.left, area.top, area.right, area.bottom);
			return WindowInsets.CONSUMED;
		});
		editor = new WebView(this);
		editor.setBackgroundColor(background);
		var settings = editor.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// The page cannot read file or content URLs directly; documents reach it only through
		// FileBridge.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		var selected = getIntent().getData();
		// The intent's flags may carry the URI grant for the passed document.
		files = new FileBridge(this, selected, getIntent().getFlags());
		// Example: VERSION_CODE 5 with a passed file gives the query "?app=3&build=5&selected=1".
		editorUrl = HOME + "?app=3&build="
				+ BuildConfig.VERSION_CODE + (selected == null ? "" : "&selected=1");
		editor.setWebChromeClient(new WebChromeClient());
		editor.setWebViewClient(new EditorClient());
		root.addView(editor);
		var connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		var capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
		// No active network gives null capabilities, which also selects the bundled assets.
		bundled = capabilities == null
				|| !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		editor.loadUrl(editorUrl);
	}

	private final class EditorClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// Cuts the bridge before any new page runs, so a connection never carries over to the
			// next page.
			files.disconnect();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			var uri = Uri.parse(url);
			var path = uri.getPath();
			// The URL must equal the view's current URL, so a stale finished load cannot connect
			// the bridge.
			if (url.equals(view.getUrl()) && trusted(uri)
					&& ("/".equals(path) || "/index".equals(path) || "/index.html".equals(path))) {
				files.connect(view, Uri.parse(BuildConfig.SITE_ORIGIN));
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if (request.isForMainFrame() && UPDATE_APK.equals(request.getUrl())) {
				// Only a user gesture opens the APK link externally; returning true in every case
				// stops the WebView from loading it itself.
				if (request.hasGesture()) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, UPDATE_APK)
								.addCategory(Intent.CATEGORY_BROWSABLE));
					} catch (ActivityNotFoundException ignored) {
						Toast.makeText(EditorActivity.this,
								"Otwórz stronę Uninotates w przeglądarce, aby pobrać APK.",
								Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
			// Untrusted URLs are cancelled, not opened elsewhere.
			return !trusted(request.getUrl());
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Older WebView versions call this overload; it applies the same rule.
			return !trusted(Uri.parse(url));
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(
				WebView view, WebResourceRequest request) {
			var uri = request.getUrl();
			// Returning null lets the WebView fetch normally; getPath ignores the query, so
			// editorUrl maps to index.html.
			if (!bundled || !trusted(uri) || !"GET".equals(request.getMethod())) return null;
			var path = uri.getPath();
			final String asset;
			final String mime;
			if ("/".equals(path) || "/index.html".equals(path)) {
				asset = "index.html";
				mime = "text/html";
			} else if ("/style.css".equals(path)) {
				asset = "style.css";
				mime = "text/css";
			} else if ("/editor.js".equals(path)) {
				asset = "editor.js";
				mime = "text/javascript";
			} else return null;
			try {
				return new WebResourceResponse(mime, "UTF-8", getAssets().open(asset));
			} catch (IOException ignored) {
				return null;
			}
		}

		@Override
		public void onReceivedError(
				WebView view, WebResourceRequest request, WebResourceError error) {
			// Subresource failures are ignored by offlineFallback; only the trusted main frame
			// matters.
			offlineFallback(request);
		}

		@Override
		public void onReceivedHttpError(
				WebView view, WebResourceRequest request, WebResourceResponse response) {
			// HTTP error statuses also count as failures here.
			offlineFallback(request);
		}
	}

	private static boolean trusted(Uri url) {
		// Example: an https URL on HOME's host with port 443 passes, while http, embedded user
		// info or port 8443 fails.
		return "https".equals(url.getScheme()) && url.getUserInfo() == null
				&& (url.getPort() == -1 || url.getPort() == 443)
				&& Uri.parse(HOME).getHost().equals(url.getHost());
	}

	private void offlineFallback(WebResourceRequest request) {
		// Tylko błąd zaufanej strony głównej przełącza edytor na wbudowane zasoby.
		if (!bundled && request.isForMainFrame() && trusted(request.getUrl())) {
			bundled = true;
			editor.loadUrl(editorUrl);
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// FileBridge interprets the request codes itself.
		files.result(request, result, data);
	}

	void printDocument(String title) {
		((PrintManager) getSystemService(PRINT_SERVICE))
				.print(title, editor.createPrintDocumentAdapter(title), null);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		// Extra items appear only in floating menus over a trusted page.
		if (mode.getType() != ActionMode.TYPE_FLOATING || editor == null) return;
		var current = editor.getUrl();
		if (current == null || !trusted(Uri.parse(current))) return;
		mode.getMenu().add("Wklej ze schowka").setOnMenuItemClickListener(item -> {
			mode.finish();
			// Called before the script is queued; the typeof guard turns the call into a no-op on
			// pages without pasteContent.
			files.allowClipboardPaste();
			editor.evaluateJavascript(
					"if (typeof pasteContent === 'function') run(() => pasteContent(true))", null);
			return true;
		});
		mode.getMenu().add("Importuj…").setOnMenuItemClickListener(item -> {
			runEditorCommand(mode, "importFile");
			return true;
		});
	}

	private void runEditorCommand(ActionMode mode, String command) {
		mode.finish();
		// The optional call makes a missing element a no-op.
		editor.evaluateJavascript("document.getElementById('" + command + "')?.click()", null);
	}

	@Override
	protected void onDestroy() {
		files.disconnect();
		((FrameLayout) editor.getParent()).removeView(editor);
		editor.destroy();
		super.onDestroy();
	}
}

/*
 * Shows a print dialog web page in a WebView and feeds it the document named by the launching
 * Intent. A JavaScript bridge registered as AndroidPrintDialog gives the page the document's type,
 * title and base64 content, but only while currentUrl equals DIALOG_URL. The WebViewClient keeps
 * currentUrl up to date and, once the dialog page has loaded, injects script that pulls the
 * document and forwards window messages back to the bridge so the page can close the screen. Links
 * to one scanner address start a barcode scanner app, and a scanned http or https address is
 * loaded in the WebView.
 */
package it.renvemex.MyPayRoll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@SuppressLint("SetJavaScriptEnabled")
public class ViewPrintGoogleCloudActivity extends Activity {

	private WebView webView;

	Intent intent;

	/**
	 * Volatile because bridge methods run on a WebView background thread while the client
	 * callbacks write it on the UI thread.
	 */
	private volatile String currentUrl;

	private boolean isDialogPage() {
		// An exact string match, so any other address, including the dialog URL with an added
		// query or fragment, makes the bridge getters return empty strings.
		return DIALOG_URL.equals(currentUrl);
	}

	/**
	 * window.AndroidPrintDialog of the dialog page: the document to print is the Intent's data (its
	 * type and the "title" extra describe it), handed over as base64. A "cp-dialog-on-close" message
	 * from the page closes the screen.
	 */
	final class PrintDialogJavaScriptInterface {
		@JavascriptInterface
		public String getType() {
			if (!isDialogPage()) {
				return "";
			}
			return intent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			if (!isDialogPage()) {
				return "";
			}
			return intent.getStringExtra("title");
		}

		@JavascriptInterface
		public String getContent() {
			if (!isDialogPage()) {
				return "";
			}
			// The whole document is read into memory in 4 KB chunks; any failure opening or
			// reading it returns an empty string instead of an exception crossing into JavaScript.
			try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				// NO_WRAP keeps the base64 text free of line breaks, so the page receives one
				// unbroken string.
				return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			} catch (Exception e) {
				return "";
			}
		}

		@JavascriptInterface
		public String getEncoding() {
			return "base64";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			// Null messages and messages with any other prefix are ignored.
			if (message != null && message.startsWith("cp-dialog-on-close")) {
				finish();
			}
		}
	}

	/**
	 * {@link WebViewClient} that intercepts requests from javascript land.
	 */
	private final class PrintCloudWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			currentUrl = url;
			super.onPageStarted(view, url, favicon);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPageFinished(WebView view, String url) {
			currentUrl = url;
			if (DIALOG_URL.equals(url)) {
				// Both scripts run inside the page: the first builds the print document from the
				// four bridge getters, the second forwards every window message to onPostMessage.
				view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" +
						"window.AndroidPrintDialog.getType()," +
						"window.AndroidPrintDialog.getTitle()," +
						"window.AndroidPrintDialog.getContent()," +
						"window.AndroidPrintDialog.getEncoding()" +
						"))");

				view.loadUrl("javascript:" +
						"window.addEventListener('message',function(evt)" +
						"{window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
			}
		}

		@SuppressWarnings("deprecation")
		@Override
      	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A scanner link launches the scanner app under request code 65743; if no app handles
			// the SCAN action, the link is loaded in the WebView instead.
			if (url.startsWith("https://zxing.appspot.com")) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				try {
					startActivityForResult(intent, 65743);
				} catch (ActivityNotFoundException e) {
					view.loadUrl(url);
				}
			} else {
				view.loadUrl(url);
			}
			return false;
      	}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful scan whose result is an http or https address is loaded; any other
		// result is dropped.
		if (requestCode == 65743) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				if (isWebUrl(contents)) {
					webView.loadUrl(contents);
				}
			}
		}
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
	}

	@SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_print_cloud);

        webView = (WebView) findViewById(R.id.webView);
        intent = getIntent();

        WebSettings webSettings = webView.getSettings();
        // The client and the bridge are installed before the first load, so the dialog page's
        // callbacks set currentUrl and the page can find window.AndroidPrintDialog.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintCloudWebClient());
        webView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), "AndroidPrintDialog");
        // DIALOG_URL is an instance field initialised before onCreate runs, so the system property
        // is already read here even though it is declared at the end of the class.
        webView.loadUrl(DIALOG_URL);
    }
    
	// The setting mypayroll.printpage points the screen at another dialog page.
	private final String DIALOG_URL = System.getProperty("mypayroll.printpage",
			"https://www.google.com/cloudprint/dialog.html");

}

package it.renvemex.MyPayRoll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class ViewPrintGoogleCloudActivity extends Activity {

	private WebView webView;

	Intent intent;
	/**
	 * {@link WebViewClient} that intercepts requests from javascript land.
	 */
	private final class PrintCloudWebClient extends WebViewClient {

		@SuppressWarnings("deprecation")
		@Override
		public void onPageFinished(WebView view, String url) {
			// Scripts are injected only after the dialog page itself has finished loading. Other
			// pages get nothing.
			if (DIALOG_URL.equals(url)) {
				view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" +
						"window.AndroidPrintDialog.getType()," +
						"window.AndroidPrintDialog.getTitle()," +
						"window.AndroidPrintDialog.getContent()," +
						"window.AndroidPrintDialog.getEncoding()" +
						"))");

				// Every postMessage the page receives is forwarded to
				// AndroidPrintDialog.onPostMessage.
				view.loadUrl("javascript:" +
						"window.addEventListener('message',function(evt)" +
						"{window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
			}
		}

		@SuppressWarnings("deprecation")
		@Override
      	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Links to the zxing host start a QR scan. If no scanner app can handle the intent,
			// the link loads normally.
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
		// A scan result is loaded only when it is an http or https URL.
		if (requestCode == 65743) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				if (isWebUrl(contents)) {
					webView.loadUrl(contents);
				}
			}
		}
	}

	/**
	 * Null or scheme-less input returns false, and the scheme is compared ignoring case.
	 */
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
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintCloudWebClient());
        webView.loadUrl(DIALOG_URL);
    }
    
	private static final String DIALOG_URL =
			"https://www.google.com/cloudprint/dialog.html";

}

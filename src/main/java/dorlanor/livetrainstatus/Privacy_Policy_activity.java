/*
 * Shows the privacy policy page with JavaScript enabled. Its WebViewClient keeps link navigation
 * inside the WebView, closes the progress dialog once a page finishes loading, and reports load
 * errors in a dialog that shows the WebView's error description.
 */
package dorlanor.livetrainstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen page that loads DorlaNor_Const.PRIVACY_POLICY in a WebView, with a progress
 * dialog until loading finishes.
 */
public class Privacy_Policy_activity extends Activity {

	private WebView webview;
	private ProgressDialog progressBar;
	private static final String TAG = "Main";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_policy);
		webview = (WebView) this.findViewById(R.id.webview);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Created once and reused, so each load error refills and shows this same dialog.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		progressBar = ProgressDialog.show(Privacy_Policy_activity.this, "Please Wait...", "Loading...");

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "Processing webview url click...");
				// Loading the link here and returning true keeps the user inside this WebView
				// instead of handing the link to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "Finished loading URL: " + url);
				// Pages opened from links fire this callback again, and by then the dialog is
				// already gone, so it is dismissed only while it is still showing.
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG, "Error: " + description);

				alertDialog.setTitle("Error");
				alertDialog.setMessage(description);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				alertDialog.show();
			}
		});

		webview.loadUrl(DorlaNor_Const.PRIVACY_POLICY);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}

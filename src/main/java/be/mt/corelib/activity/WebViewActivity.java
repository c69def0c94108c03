/*
 * Fetches a page's HTML on a background task and shows it in a WebView. A progress bar is shown
 * while loading and a retry view on failure. The URL is resolved once in onCreate and stored in
 * mUrl, which each LoadUrlTask reads, so the retry button simply starts a new task.
 */
package be.mt.corelib.activity;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.cherry.servers.Urls;
import be.mt.corelib.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class WebViewActivity extends SherlockBaseActivity {
    protected FrameLayout mFrameLayout;

    public static final String EXTRA_URL = "WebViewActivity.EXTRA_URL";
    private static final String META_DATA_URL = "url";

    public static final String SPECIAL_URL_TERMS_AND_CONDITIONS = "cherry://termsandconditions";
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private View mRetryMessage;
	private String mUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		mFrameLayout = (FrameLayout) findViewById(R.id.webview_layout);

		mWebView = (WebView) this.findViewById(R.id.webview);
		// Fully transparent background.
		mWebView.setBackgroundColor(0x00000000);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mRetryMessage = findViewById(R.id.viewgroupRetry);
		mUrl = getUrl();
		Button retryButton = (Button) findViewById(R.id.buttonRetry);
		if (retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new LoadUrlTask().execute((Void[]) null);
				}
			});
		}
		new LoadUrlTask().execute((Void[]) null);
	}

	/**
	 * Being protected, this can be overridden by a subclass to supply the URL instead of the
	 * sources below.
	 */
	protected String getUrl() {
		return checkSpecialUrls(getUrlFromSources());
	}
	
	/**
	 * Sources are tried in order: the activity's "url" meta-data, then the intent's data string,
	 * then the EXTRA_URL extra. If none gives a URL an Error is thrown, so callers never receive
	 * null.
	 */
	private String getUrlFromSources() {
		String result;
		
		// Any failure here, such as the activity having no meta-data bundle, falls through to the
		// intent sources.
		try {
			ComponentName component = getIntent().getComponent();
			ActivityInfo ai = getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
			result = ai.metaData.getString(META_DATA_URL);
			if (result != null) {
				return result;
			}
		} catch (Exception e) {
			// no meta-data URL, fall back to the intent
		}

		result = getIntent().getDataString();
		if (result == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				result = extras.getString(EXTRA_URL);
				if (result != null) {
					return result;
				}
			}
			
			throw new Error("No URL especified: use <meta-data>, Intents Data propery or the URL extra");
		}

		return result;
	}

	private String checkSpecialUrls(String url) {
		// Replaces the terms-and-conditions marker with the first URL from Urls and returns any
		// other URL unchanged.
		return url.equals(SPECIAL_URL_TERMS_AND_CONDITIONS) ? Urls.getUrlTermsAndConditions(getApplicationContext()).get(0) : url;
	}
	
	class LoadUrlTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before loading and hides the retry message left by an earlier
			// failure.
			mRetryMessage.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			BufferedReader in = null;
			String inputLine = null;
			String html = "";
			
			try {
				URL url = new URL(mUrl);
	        in = new BufferedReader(new InputStreamReader(url.openStream()));
	        // Lines are rejoined with "\n" because readLine strips line endings.
	        while ((inputLine = in.readLine()) != null) {
	            html += inputLine + "\n";
	        }
			in.close();
			return html;
			} catch (Exception e) {
				DebugLog.e("Failed to load url data", e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				mProgressBar.setVisibility(View.GONE);
				mRetryMessage.setVisibility(View.VISIBLE);
			} else {
				// Using mUrl as the base URL lets relative links and resources in the HTML resolve
				// against the original page.
				mWebView.loadDataWithBaseURL(mUrl, result, "text/html", "utf8", null);
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}
}

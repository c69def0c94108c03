/*
 * Downloads the terms-and-conditions page on a background AsyncTask and shows it in a WebView,
 * wrapped in a font tag coloured from a resource. When the download yields an empty string, the
 * retry button appears. The retry button runs a fresh task, and each run hides the button and
 * shows the progress bar until the result arrives.
 */
package com.jalvador.smartcall.activity;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import be.mt.cherry.servers.Urls;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvador.smartcall.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LicenseAgreementActivity extends SherlockFragmentActivity {

	private WebView wv;
	private ProgressBar pBar;
	private Button retry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_agreement);
		wv = (WebView) findViewById(R.id.webview);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		retry = (Button) findViewById(R.id.btn_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ParseHtmlTask().execute();
			}
		});
		// The first load starts straight away; later loads only come from the retry button.
		new ParseHtmlTask().execute();

	}

	private String parseHtml() {
		URL url;
		URLConnection conn;
		String html = "";
		BufferedReader rd = null;
		// Only the first URL in the returned list is used.
		String urlS = Urls.getUrlTermsAndConditions(getApplicationContext())
				.get(0);

		try {
			url = new URL(urlS);
			conn = url.openConnection();
			// A malformed URL or connection failure leaves rd null, so the method returns the
			// empty string and setGui shows the retry button.
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (rd != null) {
			StringBuilder str = new StringBuilder();
			String line;
			try {
				// readLine strips line terminators, so lines are joined with no separator. A read
				// error part way through still leaves the partial text, which is then wrapped and
				// shown.
				while ((line = rd.readLine()) != null) {
					str.append(line);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The mask drops the alpha byte so only RGB is formatted; for example, a colour int of
			// 0xFF336699 becomes "#336699".
			String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.faq_entry_text_color));
			html = "<font color='" + hexColor + "'>" + str.toString()
					+ "</font>";

		}
		return html;
	}

	private void setGui(String html) {
		// error loading page
		if (!TextUtils.isEmpty(html)) {
			String mimeType = "text/html";
			String encoding = "utf-8";
			// A null base URL means relative links in the page have no base to resolve against.
			wv.loadDataWithBaseURL(null, html, mimeType, encoding, null);
		} else
			retry.setVisibility(View.VISIBLE);
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which does the
	 * network read off the main thread.
	 */
	private class ParseHtmlTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			retry.setVisibility(View.GONE);
			pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return parseHtml();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pBar.setVisibility(View.GONE);
			setGui(result);
		}

	}
}

/*
 * Shows an about screen with a version label, a button that opens the terms dialog, and a four-row
 * list whose rows open the terms page, the FAQ screen or the support page. onCreate inflates the
 * layout and then sets up each part in turn, and each step quietly skips itself when its view is
 * missing from the layout. The list rows come from InfoAdapter. The click handler and the
 * adapter's icon switch both depend on the position constants matching the order of its texts
 * array.
 */
package be.mt.cherry.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.cherry.servers.Urls;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.activity.FaqActivity;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.helper.VersionHelper;
import be.mt.corelib.util.DialogFragmentUtil;

public class AboutActivity extends SherlockBaseActivity {

	public class InfoAdapter extends BaseAdapter {

		/**
		 * Order matters: indexes 0, 1 and 2 must stay aligned with TERMS_POSITION, LEGAL_POSITION
		 * and SUPPORT_POSITION, while the fourth entry is the version row, which falls to the
		 * default branches.
		 */
		private final int[] texts = { R.string.g16_1_about_copyright_title, R.string.about_faq, R.string.support_button_text, R.string.g16_5_version };
		private final LayoutInflater inflater;
		private final Context context;

		public InfoAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public int getCount() {
			return texts.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the string resource id, boxed as an Integer, not the text itself.
			return texts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one, so every field set below must be
			// set again for each position.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.about_item, null);
			TextView textView = (TextView) view.findViewById(R.id.about_item);
			textView.setText(texts[position]);
			ImageView image = (ImageView) view.findViewById(R.id.info_image);
			// The version row is found by comparing the shown text with the version string; it
			// gets the version name appended and is disabled, while the else branch re-enables
			// text in recycled views.
			if (textView.getText().equals(getString(R.string.g16_5_version))) {
				textView.setText(getString(R.string.g16_5_version) + " "+VersionHelper.getVersionName(context));
				textView.setEnabled(false);
			} else {
				textView.setEnabled(true);
			}

			switch (position) {
			case TERMS_POSITION:
				image.setImageResource(R.drawable.ic_terms_conditions);
				break;
			case LEGAL_POSITION:
				image.setImageResource(R.drawable.ic_legal);
				break;
			case SUPPORT_POSITION:
				image.setImageResource(R.drawable.ic_support);
				break;
			default:
				// Clears the icon so a recycled row does not keep the icon of another position.
				image.setImageDrawable(null);
				break;
			}
			return view;
		}
	}

	private static final String DIALOG_LICENSE = "SherlockBaseActivity.DIALOG_LICENSE";
	private static final int LEGAL_POSITION = 1;
	private static final int SUPPORT_POSITION = 2;
	private static final int TERMS_POSITION = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initVersionText();
		initTermsAndConditionsButton();
		initList();
	}

	private void initVersionText() {
		TextView textView = (TextView) findViewById(R.id.version);
		if (textView != null) {
			String text = textView.getText().toString();
			// Appends to the text already in the layout, so a label "Version" becomes "Version "
			// followed by the display version.
			text += " " + VersionHelper.getDisplayVersion(this);
			textView.setText(text);
		}
	}

	private void initTermsAndConditionsButton() {
		Button licenseButton = (Button) findViewById(R.id.license);
		if (licenseButton != null) {
			licenseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CherryDialogFragment termsAndConditionsDialog = DialogFragmentUtil.createTermsAndConditionsDialog(AboutActivity.this, null, false);
					termsAndConditionsDialog.show(getSupportFragmentManager(), DIALOG_LICENSE);
				}
			});
		}
	}

	private void initList() {
		ListView l = (ListView) findViewById(R.id.info_list);
		if (l != null) {
			InfoAdapter adapter = new InfoAdapter(this);
			l.setAdapter(adapter);
			final Context activity = this ;
			l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case TERMS_POSITION: {
						// Only the first terms URL is used, and it opens in whichever app handles
						// ACTION_VIEW for it.
						String urltoc = Urls.getUrlTermsAndConditions(getApplicationContext()).get(0);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urltoc));
						startActivity(intent);
						break;
					}
					case LEGAL_POSITION:
						startActivity(new Intent(AboutActivity.this, FaqActivity.class));
						break;
					case SUPPORT_POSITION: {
						// The username is URL-encoded into the userid query, so a name like "a b"
						// is sent as "a%20b".
						String urlsupport=Urls.getUrlsSupport().get(0)+"?userid="+Uri.encode(CherryUtils.getUsername(activity));
						Intent support_intent = new Intent();
						support_intent.setAction(Intent.ACTION_VIEW);
						support_intent.setData(Uri.parse(urlsupport));
						startActivity(support_intent);
						break;}
					// The version row at index 3 has no click action.
					default:
						break;
					}
				}
			});
		}
	}

}

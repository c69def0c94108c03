/*
 * Preference row that holds one string. setValue keeps it in memory, persists it and asks for a
 * redraw, while onSetInitialValue loads it from storage or from the XML default. onBindView styles
 * the shared icon layout with a fixed image and the list colours.
 */
package com.jalvador.smartcall.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvador.smartcall.R;

/**
 * A row that opens more detail, marked by an arrow. It keeps a text value; getValue() is null until
 * one is set or stored.
 */
public class ArrowPreference extends Preference {

	private Context mContext;
	private String mValue;

	public ArrowPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setLayoutResource(R.layout.preference_icon);
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
		// persistString writes only when the preference is persistent, but mValue is updated
		// either way.
		persistString(value);
		notifyChanged();
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With nothing persisted this yields null. The default is cast, so a non-string default
		// throws ClassCastException.
		mValue = restorePersistedValue ? getPersistedString(null) : (String) defaultValue;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(android.R.drawable.ic_media_play);

		view.setBackgroundColor(mContext.getResources().getColor(R.color.pref_list_background));
		TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setTextColor(mContext.getResources().getColor(R.color.pref_list_text));
	}
}

/*
 * A preference row that stores one boolean and shows one of two fixed titles depending on it.
 * setIncluded() saves the value, persists it and asks for a redraw. onBindView() then picks the
 * title and applies the list colors. The first value comes either from storage or from the XML
 * default.
 */
package com.jalvador.smartcall.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalvador.smartcall.R;

public class MobileIncludedPreference extends Preference {
	
	private Context mContext;
	/**
	 * Boxed, so it is null before any value is set; onBindView treats null the same as false.
	 */
	private Boolean mIncluded;

    public MobileIncludedPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public MobileIncludedPreference(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	mContext = context;
    	setLayoutResource(R.layout.preference_icon);
    }
    
    public void setIncluded(boolean included) {
    	mIncluded = included;

        persistBoolean(mIncluded);

        notifyChanged();
    }
    
    public Boolean isIncluded() {
    	return mIncluded;
    }

	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, a missing stored value reads as false. Otherwise the XML default is cast
		// to Boolean.
		setIncluded(restorePersistedValue ? getPersistedBoolean(false) : (Boolean) defaultValue);
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		TextView title = (TextView)view.findViewById(android.R.id.title);
		
		// Example: a value of true shows the included title, while false or null shows the
		// not-included title.
		if (mIncluded != null && mIncluded) {
			title.setText(R.string.pref_mobile_included_title);
		} else {
			title.setText(R.string.pref_mobile_not_included_title);
		}
		
		view.setBackgroundColor(mContext.getResources().getColor(R.color.pref_list_background));
		title.setTextColor(mContext.getResources().getColor(R.color.pref_list_text));
	
	}

}

/*
 * A preference row that stores a phone number string and shows it in a separate number view beside
 * the title. setNumber() ignores null; otherwise it saves the number, persists it and redraws.
 * onBindView() writes the number once one is set and gives the background, title and number the
 * list colors.
 */
package com.jalvador.smartcall.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalvador.smartcall.R;

public class NumberPreference extends Preference {
	
	private Context mContext;
	private CharSequence mNumber;

    public NumberPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public NumberPreference(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	mContext = context;
    	setLayoutResource(R.layout.preference_number);
    }
    
    public void setNumber(CharSequence number) {
    	// A null number is dropped, so both the held value and the stored value stay as they were.
    	if (number != null) {
	    	mNumber = number;

	        persistString((String) mNumber);
	
	        notifyChanged();
    	}
    }
    
    public CharSequence getNumber() {
    	return mNumber;
    }

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		TextView number = (TextView)view.findViewById(R.id.number);
		
		// Until a number is set, the view keeps whatever text the layout gives it.
		if (mNumber != null) {
			number.setText(mNumber);
		}

		view.setBackgroundColor(mContext.getResources().getColor(R.color.pref_list_background));
		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setTextColor(mContext.getResources().getColor(R.color.pref_list_text));
		number.setTextColor(mContext.getResources().getColor(R.color.pref_list_text));
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the current mNumber is the fallback if nothing is stored. At first bind
		// it is still null, so an empty store yields null and setNumber does nothing.
		setNumber(restorePersistedValue ? getPersistedString((String)mNumber) : (String) defaultValue);
	}

}

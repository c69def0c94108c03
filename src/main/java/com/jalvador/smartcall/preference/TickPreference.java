/*
 * A preference row that shows a tick icon next to its title, drawn in the list's background and
 * text colors. Its three constructors cover creation from code and from XML. Each one sets the
 * same icon layout and keeps the context for color lookups.
 */
package com.jalvador.smartcall.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvador.smartcall.R;

public class TickPreference extends Preference {
	
	
	private Context mContext;

    public TickPreference(Context context) {
        super(context);
        mContext = context;
        setLayoutResource(R.layout.preference_icon);
    }

    public TickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.preference_icon);
    }
    
    public TickPreference(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	mContext = context;
    	setLayoutResource(R.layout.preference_icon);
    }
    
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		// The icon is looked up by the app's own id inside the icon layout, and the tick image is
		// set again on every bind.
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		
		icon.setImageResource(R.drawable.tick_icon);

		// Colors come from the context kept at construction, not from the view's own context.
		view.setBackgroundColor(mContext.getResources().getColor(R.color.pref_list_background));
		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setTextColor(mContext.getResources().getColor(R.color.pref_list_text));
	}
	

}

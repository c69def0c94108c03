/*
 * Shows a pre-call screen whose title, description and two buttons depend on a call type passed as
 * an int intent extra, and closes with one of the PRECALL_DECISION codes as the activity result.
 * The onCreate method reads the type and hands it to configureView. That method fills the two
 * button slots through ButtonHolder, using ButtonValues objects that carry each button's text,
 * style and click listener. For the virgin, free and inclusive types a switch shows and stores a
 * per-type "ask me" flag in the default shared preferences. The static
 * shouldPresentPrecallForCallType reads the same keys, so turning a switch off makes that helper
 * return false for that type.
 */
package com.jalvador.smartcall.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalvador.smartcall.R;

import org.jraf.android.backport.switchwidget.Switch;

public class PreCallActivity extends SherlockActivity {

	public static final String CALL_TYPE_EXTRA = "precall.call.extra";

	public static final int PRECALL_DECISION_NORMAL = 1;
	public static final int PRECALL_DECISION_SMART = 2;
	public static final int PRECALL_DECISION_CANCEL = 3;

	public static final int CALL_TYPE_VIRGIN = 1;
	public static final int CALL_TYPE_FREE = 2;
	public static final int CALL_TYPE_INCLUSIVE = 3;
	public static final int CALL_TYPE_NON_INCLUSIVE = 4;
	public static final int CALL_TYPE_NOT_AUTHORIZED = 5;

	private static final String PRECALL_PREFS_VIRGIN = "virgin.alertVirgin";
	private static final String PRECALL_PREFS_FREE = "virgin.alertFree";
	private static final String PRECALL_PREFS_INCLUDED = "virgin.alertIncluded";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.precall_activity);
		getSherlock().getActionBar().hide();
		// A missing extra falls back to CALL_TYPE_NOT_AUTHORIZED, so the screen then offers only a
		// normal call or cancel.
		int call_type = getIntent().getIntExtra(CALL_TYPE_EXTRA, CALL_TYPE_NOT_AUTHORIZED);
		configureView(call_type);
	}

	private void configureView(final int call_type) {
		// This instance is used only as a factory: each getMake method returns a new ButtonValues
		// and leaves this one untouched.
		ButtonValues buttonValues = new ButtonValues();
		ButtonHolder topButton = new ButtonHolder((RelativeLayout) findViewById(R.id.precall_button_top));
		ButtonHolder bottomButton = new ButtonHolder((RelativeLayout) findViewById(R.id.precall_button_bottom));

		TextView tvTitle = (TextView) findViewById(R.id.precall_text_title);
		TextView tvDescription = (TextView) findViewById(R.id.precall_text_description);
		Switch precallSwitch = (Switch) findViewById(R.id.precall_switch);

		final ScrollView scrollView = (ScrollView) findViewById(R.id.precall_scroll_view);
		// Posting defers the scroll until after the current layout pass, when getBottom holds a
		// laid-out value rather than the zero of an unmeasured view.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		RelativeLayout precall_main_relative_layout = (RelativeLayout) findViewById(R.id.precall_main_relative_layout);
		precall_main_relative_layout.requestFocus();

		// Every getBoolean here defaults to true, so a type whose key was never written shows its
		// switch as on.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// For example, CALL_TYPE_FREE (2) gives a grey smart-call button with the free-call
		// description on top, a black normal-call button below, and the switch bound to
		// virgin.alertFree. An unknown type keeps the layout's title and offers smart call or
		// cancel.
		switch (call_type) {
		case CALL_TYPE_VIRGIN:
			tvTitle.setText(R.string.precall_virgin_media_call);
			tvDescription.setVisibility(View.GONE);
			topButton.setWithValues(buttonValues.getMakeSmartCallFree(this));
			bottomButton.setWithValues(buttonValues.getMakeCancelCall(this));
			precallSwitch.setChecked(preferences.getBoolean(PRECALL_PREFS_VIRGIN, true));
			break;
		case CALL_TYPE_FREE:
			tvTitle.setText(R.string.precall_freephone_number);
			tvDescription.setVisibility(View.GONE);
			topButton.setWithValues(buttonValues.getMakeSmartCallFree(this));
			bottomButton.setWithValues(buttonValues.getMakeNormalCall(this));
			precallSwitch.setChecked(preferences.getBoolean(PRECALL_PREFS_FREE, true));
			break;
		case CALL_TYPE_INCLUSIVE:
			tvTitle.setText(R.string.precall_its_a_smartcall);
			tvDescription.setVisibility(View.GONE);
			topButton.setWithValues(buttonValues.getMakeSmartCall(this));
			bottomButton.setWithValues(buttonValues.getMakeNormalCall(this));
			precallSwitch.setChecked(preferences.getBoolean(PRECALL_PREFS_INCLUDED, true));
			break;
		case CALL_TYPE_NON_INCLUSIVE:
			tvTitle.setText(R.string.precall_this_isnt_a_smallcall);
			tvDescription.setText(R.string.precall_this_call_isnt_included);
			topButton.setWithValues(buttonValues.getMakeNormalCall(this));
			bottomButton.setWithValues(buttonValues.getMakeCancelCall(this));
			hidePrefsInfo();
			break;
		case CALL_TYPE_NOT_AUTHORIZED:
			tvTitle.setText(R.string.precall_sorry_call_not_allowed);
			tvDescription.setText(R.string.precall_you_cant_use_smartcall_for_this_number);
			topButton.setWithValues(buttonValues.getMakeNormalCall(this));
			bottomButton.setWithValues(buttonValues.getMakeCancelCall(this));
			hidePrefsInfo();
			break;
		default:
			topButton.setWithValues(buttonValues.getMakeSmartCall(this));
			bottomButton.setWithValues(buttonValues.getMakeCancelCall(this));
			break;
		}

		// The listener is attached for every type, including those whose switch is hidden. The key
		// choice matches shouldPresentPrecallForCallType: virgin and inclusive have their own
		// keys, and any other type writes virgin.alertFree.
		precallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String key = PRECALL_PREFS_FREE;
				if (call_type == CALL_TYPE_VIRGIN) {
					key = PRECALL_PREFS_VIRGIN;
				} else if (call_type == CALL_TYPE_INCLUSIVE) {
					key = PRECALL_PREFS_INCLUDED;
				}
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(key, isChecked);
				// commit writes synchronously, so a later shouldPresentPrecallForCallType call
				// sees the new value. Its boolean success result is ignored.
				editor.commit();
			}
		});

	}

	/**
	 * Returns true for CALL_TYPE_NOT_AUTHORIZED and CALL_TYPE_NON_INCLUSIVE without reading
	 * preferences. Every other type returns its stored flag, defaulting to true. For example,
	 * after the user turns the switch off on a free-call screen, virgin.alertFree is false and a
	 * call type of 2 returns false.
	 */
	public static boolean shouldPresentPrecallForCallType(Context context, int call_type) {
		if (call_type == CALL_TYPE_NOT_AUTHORIZED || call_type == CALL_TYPE_NON_INCLUSIVE) {
			return true;
		}
		String key = PRECALL_PREFS_FREE;
		if (call_type == CALL_TYPE_VIRGIN) {
			key = PRECALL_PREFS_VIRGIN;
		} else if (call_type == CALL_TYPE_INCLUSIVE) {
			key = PRECALL_PREFS_INCLUDED;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(key, true);
	}

	/**
	 * Used for the two types that have no stored flag; it hides both the switch and its label so
	 * no toggle is offered.
	 */
	private void hidePrefsInfo() {
		Switch sw = (Switch) findViewById(R.id.precall_switch);
		sw.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.precall_text_ask_me);
		tv.setVisibility(View.GONE);
	}

	/**
	 * Each of the three listeners sets its decision code and finishes, so exactly one result is
	 * returned per screen.
	 */
	private View.OnClickListener getNormalCallListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(PRECALL_DECISION_NORMAL);
				finish();
			}
		};
	}

	private View.OnClickListener getSmartCallListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(PRECALL_DECISION_SMART);
				finish();
			}
		};
	}

	private View.OnClickListener getCancelCallListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(PRECALL_DECISION_CANCEL);
				finish();
			}
		};
	}

	/**
	 * Wraps one button layout and the text, description and icon children found inside it by id.
	 * The layout passed in must contain those three ids, or the fields are null and the setters
	 * fail.
	 */
	private class ButtonHolder {

		protected RelativeLayout button_layout;
		protected TextView button_text;
		protected TextView button_text_description;
		protected ImageView icon;

		public ButtonHolder(RelativeLayout button) {
			button_layout = button;
			button_text = (TextView) button.findViewById(R.id.precall_button_text);
			button_text_description = (TextView) button.findViewById(R.id.precall_button_text_description);
			icon = (ImageView) button.findViewById(R.id.precall_button_icon);
		}

		public void setOnClickListener(View.OnClickListener listener) {
			button_layout.setOnClickListener(listener);
		}

		/**
		 * The description's visibility is never changed here, so it keeps whatever the layout
		 * gives it.
		 */
		public void setPositiveWithValues(String text, String description) {
			button_layout.setBackgroundResource(R.drawable.button_grey);
			button_text_description.setText(description);
			button_text.setText(text);
			icon.setImageResource(R.drawable.btn_smartcall_icon);
		}

		/**
		 * The description is always hidden. The icon is GONE for cancel and VISIBLE for a normal
		 * call.
		 */
		public void setNegativeWithValues(String text, int iconVisibility) {
			button_layout.setBackgroundResource(R.drawable.button_black);
			button_text_description.setVisibility(View.GONE);
			button_text.setText(text);
			// White text keeps the title readable on the black background set above.
			button_text.setTextColor(Color.WHITE);
			icon.setImageResource(R.drawable.btn_normalcall_icon);
			icon.setVisibility(iconVisibility);
		}

		/**
		 * Applies the style chosen by isPositive, then always replaces the click listener, so a
		 * holder can be refilled without keeping an old action.
		 */
		public void setWithValues(ButtonValues buttonValues) {
			if (buttonValues.isPositive) {
				setPositiveWithValues(buttonValues.title, buttonValues.description);
			} else {
				setNegativeWithValues(buttonValues.title, buttonValues.iconVisibility);
			}
			setOnClickListener(buttonValues.listener);
		}

	}

	/**
	 * Carries one button's settings: title, description (used only by positive buttons), icon
	 * visibility (used only by negative buttons), style flag and click listener.
	 */
	private class ButtonValues {

		public String title;
		public String description;
		public int iconVisibility;
		public boolean isPositive;
		public View.OnClickListener listener;

		public ButtonValues getMakeSmartCallFree(Context context) {
			ButtonValues buttonValues = new ButtonValues();
			buttonValues.title = context.getString(R.string.precall_make_smart_call);
			buttonValues.description = context.getString(R.string.precall_this_is_a_free_call);
			buttonValues.iconVisibility = View.VISIBLE;
			buttonValues.isPositive = true;
			// The listener comes from the enclosing activity, so clicking ends that activity with
			// PRECALL_DECISION_SMART.
			buttonValues.listener = getSmartCallListener();
			return buttonValues;
		}

		public ButtonValues getMakeSmartCall(Context context) {
			ButtonValues buttonValues = new ButtonValues();
			buttonValues.title = context.getString(R.string.precall_make_smart_call);
			buttonValues.description = context.getString(R.string.precall_included_in_your_home_talk_plan);
			buttonValues.iconVisibility = View.VISIBLE;
			buttonValues.isPositive = true;
			buttonValues.listener = getSmartCallListener();
			return buttonValues;
		}

		public ButtonValues getMakeCancelCall(Context context) {
			ButtonValues buttonValues = new ButtonValues();
			buttonValues.title = context.getString(R.string.precall_cancel);
			// Null is harmless because the negative path never reads the description.
			buttonValues.description = null;
			buttonValues.iconVisibility = View.GONE;
			buttonValues.isPositive = false;
			buttonValues.listener = getCancelCallListener();
			return buttonValues;
		}

		public ButtonValues getMakeNormalCall(Context context) {
			ButtonValues buttonValues = new ButtonValues();
			buttonValues.title = context.getString(R.string.precall_make_normal_call);
			buttonValues.description = null;
			buttonValues.iconVisibility = View.VISIBLE;
			buttonValues.isPositive = false;
			buttonValues.listener = getNormalCallListener();
			return buttonValues;
		}

	}

}

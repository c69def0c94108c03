/*
 * Builds its whole layout in code: a row with the number field and a delete key, then four rows of
 * three keys. Key presses append to an EditText, and a TextWatcher turns every edit into one
 * callback carrying the new number and the inserted text, then checks the number against the combo
 * codes. mSettingInCode lets setDialledNumber mark its own edits so they report no added
 * character.
 */
package be.mt.corelib.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Dial pad: the dialled number over a 4x3 grid of keys, with a delete key. Long-pressing 0 enters
 * "+". A hardware keyboard can type into the number once it has the focus.
 */
public class DialerView extends LinearLayout {

	/**
	 * Called from afterTextChanged, so it sees every edit: keypad, delete, long press, hardware
	 * key or code.
	 */
	public interface OnModifiedDialledNumber {
		/**
		 * addedCharacter is null when the change added nothing, e.g. a delete or a number set in
		 * code.
		 */
		void onModifiedDialledNumber(String dialledNumber, String addedCharacter);
	}

	/**
	 * Called after the text change, so the OnModifiedDialledNumber listener has already seen the
	 * new number; the long press on 0 does not reach it, and the delete call comes even when the
	 * number was empty.
	 */
	public interface ButtonClickListener {
		void onClick(String character);

		/** The delete key. */
		void onClick();
	}

	public interface OnGodModeCombo {
		void onGodModeCombo();
	}

	/**
	 * Row-major: the index is row * 3 + column, so row 3, column 0 is "*" and the bottom row reads
	 * * 0 #.
	 */
	private static final String[] KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };
	/** Dialling one of these superuser codes fires the combo and clears the number. */
	private static final String[] GOD_MODE_CODES = { "##4242##", "***787378737###" };

	private final EditText mNumber;
	private OnModifiedDialledNumber mOnModifiedDialledNumber;
	private ButtonClickListener mButtonClickListener;
	private OnGodModeCombo mOnGodModeCombo;
	private boolean mSettingInCode;
	private String mAdded;

	public DialerView(Context context) {
		this(context, null);
	}

	public DialerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		LinearLayout numberRow = new LinearLayout(context);
		numberRow.setGravity(Gravity.CENTER_VERTICAL);
		mNumber = new EditText(context);
		mNumber.setKeyListener(DialerKeyListener.getInstance());
		// Until requestFocusForHardwareKeyboard is called the field cannot take focus, so only the
		// on-screen keys edit it.
		mNumber.setFocusable(false);
		mNumber.setSingleLine();
		mNumber.setGravity(Gravity.CENTER);
		mNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		// mWatcher is a field initializer, which Java runs right after super returns, so it is
		// already set here.
		mNumber.addTextChangedListener(mWatcher);
		// Width 0 with weight 1 gives the field all the width the delete key leaves.
		numberRow.addView(mNumber, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ImageButton delete = new ImageButton(context);
		delete.setImageResource(android.R.drawable.ic_input_delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable text = mNumber.getText();
				if (text.length() > 0) {
					text.delete(text.length() - 1, text.length());
				}
				if (mButtonClickListener != null) {
					mButtonClickListener.onClick();
				}
			}
		});
		numberRow.addView(delete);
		addView(numberRow);

		for (int row = 0; row < 4; row++) {
			LinearLayout keys = new LinearLayout(context);
			for (int column = 0; column < 3; column++) {
				keys.addView(createKey(context, KEYS[row * 3 + column]),
						new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			// Weight 1 on each of the four rows shares the spare height equally.
			addView(keys, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	private Button createKey(Context context, final String key) {
		Button button = new Button(context);
		button.setText(key);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mNumber.append(key);
				if (mButtonClickListener != null) {
					mButtonClickListener.onClick(key);
				}
			}
		});
		if ("0".equals(key)) {
			button.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mNumber.append("+");
					// Returning true consumes the long press, so no click follows to append "0".
					return true;
				}
			});
		}
		return button;
	}

	private final TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// count > 0 means characters were inserted, e.g. appending "5" to "12" gives start 2
			// and count 1, so mAdded is "5"; a delete (count 0) or a setDialledNumber edit gives
			// null.
			mAdded = (count > 0 && !mSettingInCode) ? s.subSequence(start, start + count).toString() : null;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String number = s.toString();
			if (mOnModifiedDialledNumber != null) {
				mOnModifiedDialledNumber.onModifiedDialledNumber(number, mAdded);
			}
			if (mOnGodModeCombo != null) {
				for (String code : GOD_MODE_CODES) {
					if (code.equals(number)) {
						// Clears first, which runs this watcher again with an empty number before
						// the combo listener fires; OnModifiedDialledNumber has already been given
						// the code itself.
						clearDialledNumber();
						mOnGodModeCombo.onGodModeCombo();
						break;
					}
				}
			}
		}
	};

	public String getDialledNumber() {
		return mNumber.getText().toString();
	}

	public void setDialledNumber(String number) {
		// setText runs the watcher synchronously, so the flag covers exactly that edit.
		mSettingInCode = true;
		mNumber.setText(number);
		mSettingInCode = false;
	}

	public void clearDialledNumber() {
		setDialledNumber("");
	}

	public void setDialledNumberTextColor(int color) {
		mNumber.setTextColor(color);
	}

	public void setOnModifiedDialledNumber(OnModifiedDialledNumber listener) {
		mOnModifiedDialledNumber = listener;
	}

	public void setButtonClickListener(ButtonClickListener listener) {
		mButtonClickListener = listener;
	}

	public void setOnGodModeCombo(OnGodModeCombo listener) {
		mOnGodModeCombo = listener;
	}

	public boolean hasHardwareKeyboard() {
		Configuration config = getResources().getConfiguration();
		// A keyboard that exists but is slid shut or hidden does not count.
		return config.keyboard != Configuration.KEYBOARD_NOKEYS
				&& config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
	}

	/**
	 * Lets the number take the focus, so hardware keys type into it.
	 */
	public void requestFocusForHardwareKeyboard() {
		// setFocusableInTouchMode(true) also makes the view focusable, undoing the constructor's
		// setFocusable(false).
		mNumber.setFocusableInTouchMode(true);
		mNumber.requestFocus();
	}
}

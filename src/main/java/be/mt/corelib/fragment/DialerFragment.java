package be.mt.corelib.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.activities.MainActivity;
import be.mt.cherry.contacts.ContactsUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.strategy.DialerNumberStategy;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.NumberFormater;
import be.mt.corelib.widget.DialerView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Dial pad screen built around a DialerView. The call button places a call when digits are
 * entered, and when none are entered it fills in the last dialled number instead. A
 * DialerNumberStategy from the application picks the colour of the dialled text. A boolean
 * resource chooses between two calling paths: the application's CallManager, or an outgoing-call
 * intent with a tel URI. The typed number survives pause in a field, the network flag is saved in
 * the instance state, and key and call-button clicks are forwarded to an optional
 * ButtonClickListener.
 */
public class DialerFragment extends SherlockFragment
{

	public static final String FRAGMENT_WAS_DESTROYED = "fragment_was_destroyed";
	public static final String HAS_ACTIVE_NETWORK = "has_active_network";

	/**
	 * Loaded from resources; only its emptiness is checked here, as a condition for live
	 * recolouring.
	 */
	protected List<String> clientNumbers;

	/**
	 * Dialled text kept across onPause and written back into the dialer in onActivityCreated;
	 * empty at first.
	 */
	private String number = "";
	private TelephonyManager tm;

	protected LinearLayout callLayout;
	protected ImageView callLayoutImg;
	protected TextView callLayoutTxt;
	private DialerNumberStategy mDialerNumberStategy;
	private static boolean isFragmentDestroyed = false;
	private boolean hasActiveNetwork;

	private ButtonClickListener mButtonClickListener;

	private DialerView mDialer;

	@Override
	public View onCreateView( LayoutInflater inflater,
																															final ViewGroup container,
																															final Bundle savedInstanceState ) {
		// Inflated without a parent, so the root view does not take layout params from the
		// container.
		return inflater.inflate( R.layout.dialer_fragment, null );
	}

	@Override
	public void onActivityCreated( final Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		// The strategy can be null, and every use below checks for that.
		mDialerNumberStategy = ( (BaseApplication) getSherlockActivity().getApplication() )
																																													.getDialerNumberStategy();

		this.tm = (TelephonyManager) getActivity().getSystemService( Context.TELEPHONY_SERVICE );
		try {
			this.tm.getClass().getDeclaredMethod( "getITelephony" ).setAccessible( true );
		} catch ( final NoSuchMethodException e ) {
			e.printStackTrace();
		} catch ( final IllegalArgumentException e ) {
			e.printStackTrace();
		}

		clientNumbers = Arrays.asList( getResources().getStringArray( R.array.client_numbers ) );

		callLayoutImg = (ImageView) getView().findViewById( R.id.dialButtonImg );
		callLayout = (LinearLayout) getView().findViewById( R.id.dialButton );
		callLayout.setOnClickListener( new View.OnClickListener() {

			public void onClick( final View v ) {
				// With digits entered this calls; otherwise it shows the last dialled number,
				// formatted and coloured. The listener is notified in both cases.
				String dialerString = mDialer.getDialledNumber();
				if ( ( dialerString != null ) && ( dialerString.length() != 0 ) ) {
					call();
				} else {
					dialerString = ContactsUtil.getLastDialedNumber( getActivity() );
					// Only numbers of seven or more characters are formatted for display; a
					// five-digit number is shown exactly as stored.
					if ( dialerString.length() > 6 ) {
						dialerString = NumberFormater.formatForDisplay( dialerString, getActivity() );
					}

					if ( mDialerNumberStategy != null ) {
						// SPECIAL gets the special colour, and every other state gets the default
						// colour.
						final DialerNumberStategy.TextState state = mDialerNumberStategy.manage( dialerString );
						switch ( state ) {
						case SPECIAL:
							mDialer.setDialledNumberTextColor( getResources()
																																									.getColor( R.color.textstate_special ) );
							break;
						default:
							mDialer.setDialledNumberTextColor( getResources()
																																									.getColor( R.color.textstate_default ) );
						}
					}
					mDialer.setDialledNumber( dialerString );
				}
				if ( mButtonClickListener != null ) {
					mButtonClickListener.onClick();
				}
			}
		} );
		// mDialer is assigned after the call button listener above, which only reads it when
		// clicked.
		mDialer = (DialerView) getView().findViewById( R.id.dialer );
		mDialer.setButtonClickListener( new DialerView.ButtonClickListener() {

			public void onClick( final String character ) {
				if ( DialerFragment.this.mButtonClickListener != null ) {
					mButtonClickListener.onClick( character );
				}
			}

			public void onClick() {
				if ( DialerFragment.this.mButtonClickListener != null ) {
					mButtonClickListener.onClick();
				}
			}

		} );

		// Colour updates while typing are enabled only when the feature flag is on and the client
		// number list has entries.
		final boolean displayNumberInfo = getResources().getBoolean( R.bool.config_feature_emergency_number_recognition );
		if ( displayNumberInfo && !clientNumbers.isEmpty() ) {
			mDialer.setOnModifiedDialledNumber( new DialerView.OnModifiedDialledNumber() {

				public void onModifiedDialledNumber( final String dialledNumber,
																																						final String addedCharacter ) {
					if ( mDialerNumberStategy != null ) {
						final DialerNumberStategy.TextState state = mDialerNumberStategy.manage( dialledNumber );
						switch ( state ) {
						case SPECIAL:
							mDialer.setDialledNumberTextColor( getResources()
																																									.getColor( R.color.textstate_special ) );
							break;
						default:
							mDialer.setDialledNumberTextColor( getResources()
																																									.getColor( R.color.textstate_default ) );
						}
					}
				}
			} );
		}

		mDialer.setOnGodModeCombo( new DialerView.OnGodModeCombo() {

			public void onGodModeCombo() {
				final Intent intent = new Intent();
				// The action string comes from the config_superuser_intent resource.
				intent.setAction( getSherlockActivity().getString( R.string.config_superuser_intent ) );
				getSherlockActivity().startActivity( intent );
			}
		} );

		mDialer.setDialledNumber( number );

		if ( savedInstanceState != null ) {
			// If the key is absent, the call button is treated as enabled.
			setCallButtonEnabled( savedInstanceState.getBoolean( HAS_ACTIVE_NETWORK, true ) );
		}
	}

	@Override
	public void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Saved so the call button icon can be restored after re-creation.
		outState.putBoolean( HAS_ACTIVE_NETWORK, this.hasActiveNetwork );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Captured here so the typed number is restored when the view is rebuilt.
		this.number = mDialer.getDialledNumber();
		super.onPause();
	}

	public void setCallButtonEnabled( final boolean setEnabled ) {
		this.hasActiveNetwork = setEnabled;
		// The null checks allow this to be called before the views exist; the flag is still
		// recorded and saved.
		if ( setEnabled ) {
			if ( callLayoutImg != null ) {
				callLayoutImg.setImageResource( R.drawable.ic_dial_action_call );
			}
		} else {
			if ( callLayoutImg != null ) {
				callLayoutImg.setImageResource( R.drawable.ic_dial_action_call_disabled );
			}
		}
		if ( callLayout != null ) {
			callLayout.setEnabled( true );
		}
	}

	private void call() {
		// The new_callmanager flag chooses between CallManager and the configured outgoing-call
		// intent.
		if ( getResources().getBoolean( R.bool.config_feature_new_callmanager ) ) {
			callNew();
		} else {
			final String dialerString = mDialer.getDialledNumber();
			if ( ( dialerString != null ) && ( dialerString.length() != 0 ) ) {
				fireCallIntent();
				mDialer.clearDialledNumber();
			}
		}
	}

	private void callNew() {
		try {
			final String number = mDialer.getDialledNumber();
			// On success the number is cleared and the host activity finishes; on CallException
			// the number stays, and only an intent carried by the exception is started.
			final Intent intent = BaseApplication.App.CallManager.makeCall( number );
			startActivity( intent );
			mDialer.clearDialledNumber();
			getActivity().finish();
		} catch ( final CallException e ) {
			final Intent intent = e.getIntent();
			if ( intent != null ) {
				startActivity( intent );
			}
		}
	}

	private void fireCallIntent() {
		final String dialerString = mDialer.getDialledNumber();
		final Intent intent = new Intent();
		intent.setAction( getString( R.string.config_outgoing_call_intent ) );
		intent.setData( Uri.parse( "tel://" + Uri.encode( dialerString ) ) );
		intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

		try {
			// Outside MainActivity the cast fails, the error is logged, and the call goes ahead
			// without the quality extra.
			final int percentage = ( (MainActivity) getActivity() ).getPacketLossPercentage();
			// The bad-voice-quality extra is added only at a reported packet loss of 100 or more.
			if ( ( percentage != -1 ) && ( percentage >= 100 ) ) {
				intent.putExtra( "EXTRA_BAD_VQ", true );
			}
		} catch ( final ClassCastException e ) {
			DebugLog.e( "ClassCastException", e );
		}

		startActivity( intent );
	}

	public void setButtonClickListener( final ButtonClickListener buttonClickListener ) {
		mButtonClickListener = buttonClickListener;
	}

	/**
	 * onClick(String) carries a pressed key, and onClick() reports the call button and the
	 * dialer's own argument-less click.
	 */
	public interface ButtonClickListener {

		void onClick( String character );

		void onClick();
	}

}

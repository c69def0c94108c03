/*
 * Builds one tour page entirely in code. The message text and the image resource id travel in the
 * fragment arguments. onCreateView reads them back into a centred vertical layout, with the image
 * above a centred TextView.
 */
package be.mt.corelib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * One page of the tour: an image above its message.
 */
public class TourPageFragment extends SherlockFragment {

	private static final String ARG_MESSAGE = "message";
	private static final String ARG_IMAGE = "image";

	/**
	 * The empty constructor lets the system recreate the fragment; its arguments Bundle is
	 * restored with it, so onCreateView still finds both values.
	 */
	public TourPageFragment() {
	}

	public TourPageFragment(String message, int imageResId) {
		// The values go into the arguments Bundle rather than into fields, because only the
		// arguments survive that recreation.
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		args.putInt(ARG_IMAGE, imageResId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		ImageView image = new ImageView(context);
		image.setImageResource(getArguments().getInt(ARG_IMAGE));
		view.addView(image);
		TextView message = new TextView(context);
		message.setGravity(Gravity.CENTER);
		message.setText(getArguments().getString(ARG_MESSAGE));
		view.addView(message);
		return view;
	}
}

/*
 * Shows pre-call connectivity as a two-way indicator: connected or not connected. The constructors
 * inflate the same simple layout and cache the label strings and child views. manage then sets the
 * background, text color and label from the connection flag alone.
 */
package com.jalvador.smartcall.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.mt.corelib.view.VqiView;

import com.jalvador.smartcall.R;

public class PreCallVqiSimpleView extends VqiView {

    private RelativeLayout mVqiImage;
    private TextView mVqiText;
    /**
     * Holds the connected label, not a quality grade.
     */
    private String mConnectionStatusGood;
    private String mConnectionStatusNotConnected;

    public PreCallVqiSimpleView(Context context) {
        super(context);
        initLayout(context);
        // setState is empty in this class, so the visible state is set only by manage.
        setState(State.VQI_GOOD);
    }

    public PreCallVqiSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
        setState(State.VQI_GOOD);
    }

    private void initLayout(Context c) {
        mConnectionStatusGood = c.getString(R.string.connection_status_connected);
        mConnectionStatusNotConnected = c.getString(R.string.connection_status_not_connected);

        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.vqi_view_simple, this);

        mVqiImage = (RelativeLayout) findViewById(R.id.vqi_animated_indicator);
        mVqiText = (TextView) findViewById(R.id.vqi_animated_text);
    }

    @Override
    public void setState(State eState) {}

    /**
     * qualityPercent is ignored. Connected shows the green background with dark text rgb(81, 83,
     * 84); otherwise it shows the gray background with white text.
     */
    @Override
    public void manage(int qualityPercent, boolean isConnected) {
        if (isConnected) {
            mVqiImage.setBackgroundResource(R.drawable.vqi_bg_green);
            mVqiText.setTextColor(Color.rgb(81, 83, 84));
            mVqiText.setText(mConnectionStatusGood);
        } else {
            mVqiImage.setBackgroundResource(R.drawable.vqi_bg_gray);
            mVqiText.setTextColor(Color.WHITE);
            mVqiText.setText(mConnectionStatusNotConnected);
        }
    }
}

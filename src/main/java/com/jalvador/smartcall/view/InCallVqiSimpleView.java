/*
 * Shows in-call connection quality as a background indicator plus a status label. The constructors
 * inflate the shared simple layout, cache the five status strings and the two child views, then
 * start in the good state. setState picks the drawable and label for each quality state.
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

public class InCallVqiSimpleView extends VqiView {

    /**
     * Loaded once in initLayout so that setState only assigns cached text.
     */
    private String mConnectionStatusGood;
    private String mConnectionStatusOk;
    private String mConnectionStatusPoor;
    private String mConnectionStatusConnecting;
    private String mConnectionStatusNotConnected;

    /**
     * Filled by initLayout from the inflated layout; null until then.
     */
    private RelativeLayout mVqiImage;
    private TextView mVqiText;
    

    /**
     * initLayout must run before setState, which dereferences the view fields that initLayout
     * fills.
     */
    public InCallVqiSimpleView(Context context) {
        super(context);
        initLayout(context);
        setState(State.VQI_GOOD);
    }

    public InCallVqiSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
        setState(State.VQI_GOOD);
    }

    private void initLayout(Context c) {

        mConnectionStatusGood = c.getString(R.string.connection_status_good);
        mConnectionStatusOk = c.getString(R.string.connection_status_ok);
        mConnectionStatusPoor = c.getString(R.string.connection_status_poor);
        mConnectionStatusConnecting = c.getString(R.string.connection_status_connecting);
        mConnectionStatusNotConnected = c.getString(R.string.connection_status_not_connected);

        LayoutInflater inflater = LayoutInflater.from(c);
        // Inflating with this as the root attaches the layout as children, which lets the
        // following findViewById calls find the indicator and the text.
        inflater.inflate(R.layout.vqi_view_simple, this);

        mVqiImage = (RelativeLayout) findViewById(R.id.vqi_animated_indicator);
        mVqiText = (TextView) findViewById(R.id.vqi_animated_text);
    }

    @Override
    public void manage(int qualityPercent, boolean isConnected) {

    }

    /**
     * Every handled state sets white text; a state matched by no case leaves the indicator and
     * label as they were.
     */
    @Override
    public void setState(State eState) {

        switch(eState) {
        case VQI_GOOD:
            mVqiImage.setBackgroundResource(R.drawable.wifi_indicator_good);
            mVqiText.setTextColor(Color.WHITE);
            mVqiText.setText(mConnectionStatusGood);
            break;
        case VQI_WARNING:
            mVqiImage.setBackgroundResource(R.drawable.wifi_indicator_ok);
            mVqiText.setTextColor(Color.WHITE);
            mVqiText.setText(mConnectionStatusOk);
            break;
        case VQI_BAD:
            mVqiImage.setBackgroundResource(R.drawable.wifi_indicator_bad);
            mVqiText.setTextColor(Color.WHITE);
            mVqiText.setText(mConnectionStatusPoor);
            break;
        // Connecting reuses the poor-quality drawable and differs from VQI_BAD only in its label.
        case VQI_CONNECTING:
            mVqiImage.setBackgroundResource(R.drawable.wifi_indicator_bad);
            mVqiText.setTextColor(Color.WHITE);
            mVqiText.setText(mConnectionStatusConnecting);
            break;
        case VQI_NO_WIFI:
            mVqiImage.setBackgroundResource(R.drawable.wifi_indicator_notconnected);
            mVqiText.setTextColor(Color.WHITE);
            mVqiText.setText(mConnectionStatusNotConnected);
            break;
        }
    }
}

/*
 * Marks a dialed number SPECIAL when it is null, empty or exactly equals an entry of the
 * client_numbers string array, and DEFAULT otherwise.
 */
package com.jalvador.smartcall.strategy;

import android.content.Context;
import android.text.TextUtils;

import be.mt.corelib.strategy.DialerNumberStategy;

import com.jalvador.smartcall.R;

import java.util.Arrays;
import java.util.List;

public class DialerNumberVirginStrategy implements DialerNumberStategy {

    private Context mContext;

    public DialerNumberVirginStrategy(Context c) {
        mContext = c;
    }

    @Override
    public TextState manage(String number) {
        List<String> clientNumbers = Arrays.asList(mContext.getResources().getStringArray(R.array.client_numbers));
        // Matching is exact string equality, so a differently formatted number stays DEFAULT.
        if(TextUtils.isEmpty(number) || clientNumbers.contains(number)) {
            return TextState.SPECIAL;
        }
        return TextState.DEFAULT;
    }
}

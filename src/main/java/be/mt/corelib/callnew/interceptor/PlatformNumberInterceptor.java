/*
 * Matches the dialled number against a fixed list given at construction, returning it unchanged on
 * an exact, case-sensitive match and null otherwise.
 */
package be.mt.corelib.callnew.interceptor;

import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.CallInterceptor;

public class PlatformNumberInterceptor implements CallInterceptor {

    private final String[] mNumbers;

    public PlatformNumberInterceptor(String[] numbers) {

        mNumbers = numbers;
    }

    @Override
    public void checkOutgoing(Call call) throws CallException {
    }

    @Override
    public void checkIncoming(Call call) throws CallException {
    }

    @Override
    public String quickCheckOutgoing(String number) throws CallException {

        // The first equal entry wins, so duplicates in the array have no effect. An empty array
        // always gives null.
        for (String n : mNumbers) {

            if (number.equals(n)) {

                return number;
            }
        }

        return null;
    }

}

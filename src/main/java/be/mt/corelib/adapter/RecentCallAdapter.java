/*
 * Binds each call log row itself instead of through the from/to mapping. It reads the number,
 * cached name, date, cached number type and call type from the cursor, and writes them into
 * android.R.id.text1 with an icon on its left.
 */
package be.mt.corelib.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import be.mt.cherry.R;

/**
 * Call log rows: the platform's call type icon, then the name (or the number) over the number
 * type and the time of the call, all in the row's first text view.
 */
public class RecentCallAdapter extends SimpleCursorAdapter {

	public RecentCallAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
		String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
		// When the call log has no cached name, the number takes its place.
		if (TextUtils.isEmpty(name)) {
			// "-1" and "-2" stand for hidden and unknown callers.
			name = "-1".equals(number) || "-2".equals(number) ? context.getString(R.string.unknown) : number;
		}
		CharSequence detail = DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor
				.getColumnIndex(CallLog.Calls.DATE)));
		// The cached name column is read again, so a number substituted above never gets a type
		// label. For example, a cached name with a mobile type gives "Mobile, 5 minutes ago",
		// while a bare number gives just "5 minutes ago".
		if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)))) {
			detail = Phone.getTypeLabel(context.getResources(),
					cursor.getInt(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)), "") + ", " + detail;
		}
		text.setText(name + "\n" + detail);
		text.setCompoundDrawablesWithIntrinsicBounds(getTypeIcon(cursor.getInt(cursor
				.getColumnIndex(CallLog.Calls.TYPE))), 0, 0, 0);
	}

	private static int getTypeIcon(int type) {
		switch (type) {
		case CallLog.Calls.INCOMING_TYPE:
			return android.R.drawable.sym_call_incoming;
		case CallLog.Calls.MISSED_TYPE:
			return android.R.drawable.sym_call_missed;
		// Outgoing calls and every other call type, such as voicemail, share the outgoing icon.
		default:
			return android.R.drawable.sym_call_outgoing;
		}
	}
}

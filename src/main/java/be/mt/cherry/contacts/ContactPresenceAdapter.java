/*
 * Adds every address-book contact that the server reports as a service user to the presence
 * roster. A single instance holds the application context. syncUsersOnTheService reads the current
 * roster, normalizes every address-book number, and asks the global manager which numbers belong
 * to users. It then adds a roster entry for each user not already followed.
 */
package be.mt.cherry.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.messaging.MessageManager;
import be.mt.corelib.util.DebugLog;

import com.bw.sip.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;

/**
 * Links the address book to presence: the contacts who use the service are followed on the roster.
 */
public class ContactPresenceAdapter {

	/** The XMPP address of an end user, as the Keyhole login names them. */
	private static final String ENDUSER_JID = "enduser_%d@chat.example";

	private static ContactPresenceAdapter sInstance;

	private final Context mContext;

	private ContactPresenceAdapter(Context context) {
		// The application context, so the long-lived singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized ContactPresenceAdapter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ContactPresenceAdapter(context);
		}
		return sInstance;
	}

	/**
	 * Asks the server which address-book numbers belong to its users and adds those not yet on the
	 * roster. Blocks; does nothing while presence is not connected.
	 */
	public void syncUsersOnTheService() {
		MessageManager messages = BaseApplication.App.MessageManager;
		Collection<RosterEntry> entries = messages == null ? null : messages.getRosterEntries();
		if (entries == null) {
			DebugLog.i(DebugLog.LogCategory.PRESENCING, "presence not connected: users not synced");
			return;
		}
		Set<String> followed = new HashSet<String>();
		for (RosterEntry entry : entries) {
			followed.add(entry.getUser());
		}
		// The try wraps the whole loop, so a lookup failure or a single failed roster add ends the
		// sync for all remaining users.
		try {
			for (CherryContact user : BaseApplication.App.GlobalManager.getCherryUsers(readNumbers())) {
				String jid = String.format(ENDUSER_JID, user.getEnduserId());
				// add returns false when the address is already on the roster or was met earlier
				// in this loop, so each user is added at most once.
				if (followed.add(jid)) {
					messages.addRosterEntry(jid);
				}
			}
		} catch (IOException e) {
			DebugLog.e("Could not look up the service's users", e);
		} catch (XMPPException e) {
			DebugLog.e("Could not add a user to the roster", e);
		}
	}

	/** Every address-book number as a [type, value] identity, as the server takes them. */
	private String[][] readNumbers() {
		List<String[]> numbers = new ArrayList<String[]>();
		Cursor cursor = mContext.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Numbers are normalized before sending; duplicates across contacts are sent as
				// they are.
				numbers.add(new String[] { "TEL", NumberUtils.normalizeNumber(cursor.getString(0), mContext) });
			}
			cursor.close();
		}
		return numbers.toArray(new String[numbers.size()][]);
	}
}

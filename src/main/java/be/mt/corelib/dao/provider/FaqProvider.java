/*
 * getData loads the cached FAQ lazily. refresh asks the server with the stored timestamp and, when
 * a new FAQ comes back, replaces the tables, the timestamp and the in-memory copy. Provisioning
 * triggers refresh, so its IOException reaches the provisioning step.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.SharedPreferences;

import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.helper.VersionHelper;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.Faq;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.FaqUpToDateException;

import java.io.IOException;

/**
 * The FAQ for this flavour, version and locale, cached in the FaqItem and Entry tables with its
 * server timestamp in preferences. The timestamp goes with each request, so an up-to-date reply
 * keeps the cache.
 */
public class FaqProvider extends BaseDataProvider<Faq> implements Provisionable {

	private static final String PREFERENCES_NAME = "FaqProvider.PREFERENCES";
	private static final String PREFERENCE_TIMESTAMP = "FaqProvider.PREFERENCE_TIMESTAMP";

	private final Context mContext;
	private final RemoteApiProvider mRemote;
	private final AppInfo mAppInfo;
	private final DatabaseAccess<FaqItem> mItems;
	private final DatabaseAccess<Entry> mEntries;
	private Faq mFaq;

	public FaqProvider(Context context, RemoteApiProvider remote, AppInfo appInfo) {
		super(Faq.class);
		mContext = context;
		mRemote = remote;
		mAppInfo = appInfo;
		mItems = new DatabaseAccess<FaqItem>(context, FaqItem.class);
		mEntries = new DatabaseAccess<Entry>(context, Entry.class);
	}

	/**
	 * Read from the database on first use; the list is empty when nothing was fetched yet.
	 */
	@Override
	public Faq getData() {
		if (mFaq == null) {
			mFaq = new Faq();
			mFaq.faq = mItems.getAll();
			// 0 when no timestamp was ever stored.
			mFaq.timestamp = getPrefs().getLong(PREFERENCE_TIMESTAMP, 0);
		}
		return mFaq;
	}

	@Override
	public void refresh() throws IOException {
		try {
			Faq faq = mRemote.getFaqApi().getFaq(mAppInfo.flavour, VersionHelper.getPlatform(mContext),
					mAppInfo.versionName, mAppInfo.locale, getPrefs().getLong(PREFERENCE_TIMESTAMP, 0));
			// The cache is written before mFaq is replaced, so a failing save leaves getData on
			// the old FAQ.
			save(faq);
			mFaq = faq;
		} catch (FaqUpToDateException e) {
			// the cached FAQ is current
		}
	}

	private void save(Faq faq) {
		// Entries are deleted first, so no stored entry is left pointing at a deleted item. Each
		// item is then created before its entries, which link back to it through faqItem.
		mEntries.deleteAll();
		mItems.deleteAll();
		for (FaqItem item : faq.faq) {
			mItems.create(item);
			// An item without entries stores only itself.
			if (item.entries != null) {
				for (Entry entry : item.entries) {
					entry.faqItem = item;
					mEntries.create(entry);
				}
			}
		}
		// Written after all rows. commit writes synchronously, so the next request already sends
		// the new timestamp.
		getPrefs().edit().putLong(PREFERENCE_TIMESTAMP, faq.timestamp).commit();
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {
		// Fetched during provisioning, so a failing request makes provisioning fail with it.
		refresh();
	}

	@Override
	public void onProvisioned(ProvisioningManager manager) throws ProvisioningException, IOException {
	}

	@Override
	public void onReset(ProvisioningManager manager) {
	}
}

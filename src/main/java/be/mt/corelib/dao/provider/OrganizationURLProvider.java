/*
 * getData reads the first stored row once and keeps it, while refresh fetches anew and replaces
 * both the table and the in-memory copy. Provisioning runs refresh, so a failed fetch fails
 * provisioning.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;

import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;

import java.io.IOException;
import java.util.List;

/**
 * The organization's URLs for this flavour and locale, fetched at login and kept in the
 * OrganizationUrls table.
 */
public class OrganizationURLProvider extends BaseDataProvider<OrganizationUrls> implements Provisionable {

	private final RemoteApiProvider mRemote;
	private final AppInfo mAppInfo;
	private final DatabaseAccess<OrganizationUrls> mRepo;
	private OrganizationUrls mUrls;

	public OrganizationURLProvider(Context context, RemoteApiProvider remote, AppInfo appInfo) {
		super(OrganizationUrls.class);
		mRemote = remote;
		mAppInfo = appInfo;
		mRepo = new DatabaseAccess<OrganizationUrls>(context, OrganizationUrls.class);
	}

	/**
	 * Read from the database on first use; null when nothing was fetched yet.
	 */
	@Override
	public OrganizationUrls getData() {
		if (mUrls == null) {
			List<OrganizationUrls> stored = mRepo.getAll();
			// While nothing is stored the field stays null, so each call reads the table again
			// until a row appears.
			if (stored != null && !stored.isEmpty()) {
				// Only the first row is used; refresh keeps the table to a single row by deleting
				// before it creates.
				mUrls = stored.get(0);
			}
		}
		return mUrls;
	}

	/**
	 * Fetching comes before deleting, so a failed fetch keeps the stored URLs.
	 */
	@Override
	public void refresh() throws IOException {
		OrganizationUrls urls = mRemote.getGlobalApi().getOrganizationUrls(mAppInfo.flavour, mAppInfo.locale);
		mRepo.deleteAll();
		mRepo.create(urls);
		// mUrls changes only after the row is stored.
		mUrls = urls;
	}

	@Override
	public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {
		refresh();
	}

	@Override
	public void onProvisioned(ProvisioningManager manager) throws ProvisioningException, IOException {
	}

	@Override
	public void onReset(ProvisioningManager manager) {
	}
}

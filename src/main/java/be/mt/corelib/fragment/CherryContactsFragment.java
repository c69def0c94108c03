/*
 * Overrides only the view provider, handing ContactsFragment one that applies the FILTER_CHERRY
 * contact filter.
 */
package be.mt.corelib.fragment;

import be.mt.cherry.contacts.AllContactsViewProvider;
import be.mt.cherry.contacts.ContactsCursorLoader;

/**
 * Contacts tab limited to the contacts who use the service.
 */
public class CherryContactsFragment extends ContactsFragment {

	@Override
	protected AllContactsViewProvider getContactsViewProvider() {
		return new AllContactsViewProvider(ContactsCursorLoader.ContactFilterType.FILTER_CHERRY);
	}
}

/*
 * Shows the contacts list through ContactsFragment, but supplies a view provider whose loader
 * filter keeps only the favourite contacts.
 */
package be.mt.corelib.fragment;

import be.mt.cherry.contacts.AllContactsViewProvider;
import be.mt.cherry.contacts.ContactsCursorLoader;

/**
 * Contacts tab limited to the starred contacts.
 */
public class FavouritesFragment extends ContactsFragment {

	@Override
	protected AllContactsViewProvider getContactsViewProvider() {
		return new AllContactsViewProvider(ContactsCursorLoader.ContactFilterType.FILTER_FAVOURITES);
	}
}

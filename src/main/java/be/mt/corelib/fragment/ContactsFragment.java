package be.mt.corelib.fragment;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import be.mt.cherry.R;
import be.mt.cherry.contacts.AllContactsViewProvider;
import be.mt.cherry.contacts.ContactsCursorLoader;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

/**
 * Shows a contact list built by a view provider, a button that opens the system new-contact
 * editor, and an action bar SearchView that filters the list as the user types.
 * onCreateOptionsMenu stores the SearchView, and its text listener calls filter, which forwards
 * the text to the provider. The query text is captured in onPause and written back into the
 * SearchView shortly after onResume. Subclasses can change the add button and the provider through
 * the two protected hooks.
 */
public class ContactsFragment extends SherlockFragment {
    /**
     * True while a non-empty filter is applied, so that clearing the text sends one empty filter
     * to the provider to undo it.
     */
    private boolean                 isFiltered;
    private AllContactsViewProvider mProvider;
    private SearchView searchView;
    /**
     * Query text captured in onPause, re-applied after the next resume.
     */
    private CharSequence mQuery;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        isFiltered = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Runnable runs on the main thread 200 ms after resume, and setSearchQuery does
        // nothing if the menu has not yet set searchView by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mQuery != null && !TextUtils.isEmpty(mQuery)) {
                    setSearchQuery(mQuery);
                }
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The query is only captured when the options menu has created a SearchView.
        if (searchView != null)
            mQuery = searchView.getQuery();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.contactsbase, container, false);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.layout_main);
        Button button_add_contact = (Button) view.findViewById(R.id.button_add_contact);
        configureAddContactButton(button_add_contact);
        
    mProvider = getContactsViewProvider();

    mainLayout.addView(mProvider.getView(getActivity(), getLoaderManager(), mainLayout, 0));
        
    return view;
}
    
    /**
     * Protected so subclasses can replace what the add button does.
     */
    protected void configureAddContactButton(Button button) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_INSERT on the Contacts content URI opens the system editor for a new
                // contact.
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                startActivity(addContactIntent);
            }
        });
    }

    /**
     * Subclasses override this to show a narrower set of contacts; the default shows all.
     */
    protected AllContactsViewProvider getContactsViewProvider() {
        return new AllContactsViewProvider(ContactsCursorLoader.ContactFilterType.FILTER_ALL);
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);
        
        // The action view can be null, in which case no search behaviour is wired up.
        searchView = (SearchView) menu.findItem(R.id.search_contacts).getActionView();
        if (searchView != null) {
            SearchManager searchManager =
                    (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo info =
                    searchManager.getSearchableInfo(getActivity().getComponentName());
            if (info != null) {
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    
            @Override
            public boolean onQueryTextChange(String newText) {
                // While collapsed, leftover text is cleared instead of filtered; the resulting
                // empty-text callback hits this branch again with an empty query and does nothing.
                if (searchView.isIconified()) {
                    if (!TextUtils.isEmpty(searchView.getQuery())) {
                        searchView.setQuery("", false);
                    }
                } else {
                    filter(newText);
                }
                return true;
            }
    
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because filtering already happened on each
                // text change.
                hideSoftKeyboard();
                return true;
            }
    
        });
        }
        
    
    }
    /**
     * An empty query collapses the SearchView, and otherwise it is expanded and filled without
     * submitting.
     */
    private void setSearchQuery(CharSequence query) {
        if (searchView != null) {
            if (TextUtils.isEmpty(query)) {
                searchView.onActionViewCollapsed();
                searchView.setQuery("", false);
            } else {
                searchView.onActionViewExpanded();                
                searchView.setQuery(query, false);
            }
        }
    }
    public void filter(String filter) {

        // Example: typing "an" filters and sets isFiltered; clearing to "" still reaches the
        // provider once and resets the flag; a later "" is skipped.
        if (isFiltered || !TextUtils.isEmpty(filter)) {
            // With no provider, nothing is filtered and the flag stays as it was.
            if (mProvider != null) {
                mProvider.filter(filter);

                if (TextUtils.isEmpty(filter)) {
                    isFiltered = false;
                } else {
                    isFiltered = true;
                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return item.getItemId() == R.id.search_contacts ? getSherlockActivity().onSearchRequested() :
                super.onOptionsItemSelected(item);
    }
    private void hideSoftKeyboard() {
        InputMethodManager im = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown explicitly.
        im.hideSoftInputFromWindow(
                getSherlockActivity().getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
}

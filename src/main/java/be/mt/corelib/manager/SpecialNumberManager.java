package be.mt.corelib.manager;

import android.content.Context;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.Destination;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.remote.RemoteApiProvider;

import java.io.IOException;
import java.util.List;

public class SpecialNumberManager
{
    /**
     * A RemoteApiProvider instance
     */
    private final RemoteApiProvider mRemote;

    /**
     * An AuthManager instance
     */
    private final AuthManager mAuthManager;

    /**
     * A DatabaseAccess instance to access the SpecialNumber objects
     */
    private final DatabaseAccess<SpecialNumber> mRepoSpecialNumber;

    /**
     * Manager constructor
     *
     * @param context The application context
     * @param remote  A RemoteApiProvider instance
     * @param auth    An AuthManager instance
     */
    public SpecialNumberManager(Context context, RemoteApiProvider remote,
                                AuthManager auth)
    {
        mRemote = remote;
        mAuthManager = auth;
        mRepoSpecialNumber = new DatabaseAccess<>(context, SpecialNumber.class);
    }

    /**
     * Updates the special numbers
     *
     * @param flavour The application flavour
     * @throws IOException
     */
    public void updateSpecialNumbers(String flavour) throws IOException
    {
        // An auth failure is rethrown as an IOException before any request is made, so callers
        // only have to handle IOException.
        OspreyToken tokenOsp = null;
        try {
            tokenOsp = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (AuthException ex) {
            throw new IOException("AuthException", ex);
        } catch (IOException ex) {
            throw new IOException("IOException", ex);
        }
        // The whole list replaces the cache, and only when it is not empty.
        List<SpecialNumber> data =
                mRemote.getSpecialNumberApi().getSpecialNumbers(flavour);
        writeSpecialNumbersToCache(data);
    }

    /**
     * Retrieve the handover numbers
     *
     * @return A list of handover numbers
     * @throws IOException
     */
    public final List<ServiceHandoverNumber> getHandoverNumbers()
            throws IOException
    {
        OspreyToken tokenOsp = null;
        try {
            tokenOsp = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (AuthException ex) {
            throw new IOException("AuthException", ex);
        } catch (IOException ex) {
            throw new IOException("IOException", ex);
        }

        // The request carries the credentials from the Osprey token.
        return mRemote.getSpecialNumberApi().getHandoverNumbers(
                tokenOsp.getUsername(), tokenOsp.getPasswordHash());
    }

    /**
     * Retrieve the allowed destinations
     *
     * @return The allowed destinations
     * @throws IOException
     */
    public final Destination getAllowedDestinations() throws IOException
    {
        OspreyToken tokenOsp = null;
        try {
            tokenOsp = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (AuthException ex) {
            throw new IOException("AuthException", ex);
        } catch (IOException ex) {
            throw new IOException("IOException", ex);
        }

        return mRemote.getSpecialNumberApi().getAllowedDestinations(
                tokenOsp.getUsername(), tokenOsp.getPasswordHash());
    }

    /**
     * Retrieves the appropriate ACTION for a special number
     *
     * @param number The dialed special number
     * @return The ACTION to execute
     */
    public SpecialNumber.ACTION getAction(String number)
    {
        List<SpecialNumber> list = getSpecialNumbers();
        // A null or empty cache falls through to UNRECOGNIZED.
        if (null != list) {
            // Entries come in ascending process_order, and the first pattern that matches wins, so
            // the order decides which ACTION a number gets when several patterns overlap.
            for (SpecialNumber sn : list) {
                String regex = sn.number_regex;
                // String.matches needs the whole number to fit the pattern, not just part of it.
                if (number.matches(regex)) {
                    return sn.getAction();
                }
            }
        }
        return SpecialNumber.ACTION.UNRECOGNIZED;
    }

    /**
     * Retrieves all the special numbers from the cache
     */
    private List<SpecialNumber> getSpecialNumbers()
    {
        // Ascending process_order is the order getAction relies on when it picks the first match.
        return mRepoSpecialNumber.getAllOrderBy("process_order", true);
    }

    /**
     * Caches the given list of special numbers to the database.
     */
    private void writeSpecialNumbersToCache(List<SpecialNumber> specialNumbers)
    {
        // A null or empty response leaves the existing cache as it is, so the last known list
        // keeps being used.
        if ((specialNumbers != null) && !specialNumbers.isEmpty()) {
            // Every row is deleted before the new list is inserted, so the cache ends up as
            // exactly the server's latest list.
            mRepoSpecialNumber.deleteAll();
            for (SpecialNumber sn : specialNumbers) {
                mRepoSpecialNumber.create(sn);
            }
        }
    }
}

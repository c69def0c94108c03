package be.mt.corelib.manager;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.model.Status;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

public class StatusManager
{

    /** i.e. ACTIVE/INACTIVE/PENDING/ERROR */
    public enum STATE
        {
            /** Device is active and sync */
            ACTIVE,
            /** Device is INACTIVE and should be un-provisioned. */
            INACTIVE,
            /** Used for managing the optimistic transition. */
            PENDING,
            /** if at anytime, something fails, we set the state to error. */
            ERROR,
        }

    public enum INACTIVE_CODE
    {
        /** Account has been deleted. */
        DELETED,
        /** Account has been suspended. */
        SUSPENDED,
        /** Device is in pending state. */
        DEVICE_PENDING,
        /** Device has been disabled. */
        DEVICE_DISABLED,
        /** Device has been deleted. */
        DEVICE_DELETED
    }

    /**
     * Application context.
     */
    private final Context mContext;

    /** A RemoteApiProvider instance */
    private final RemoteApiProvider mRemote;

    /** An AuthManager instance */
    private final AuthManager mAuthManager;

    /**
     * Base constructor for managers.
     *
     * @param context The application context
     * @param remote  A RemoteApiProvider instance
     * @param auth    An AuthManager instance
     */
    public StatusManager(Context context, RemoteApiProvider remote,
                         AuthManager auth)
    {
        mContext = context;
        mRemote = remote;
        mAuthManager = auth;
    }

    /**
     * Performs a status request for this device.
     *
     * @throws IOException
     */
    public final Status getDeviceStatus() throws IOException
    {
        // Auth failures and rejected credentials are both turned into IOException, with the
        // original exception kept as the cause.
        OspreyToken tokenOsp = null;

        // Flavour and locale come from the application's static AppInfo when the request is made.
        final String flavour =
            BaseApplication.App.AppInfo.flavour;
        final String locale =
                BaseApplication.App.AppInfo.locale;

        try {
            tokenOsp = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (AuthException ex) {
            throw new IOException("AuthException", ex);
        } catch (IOException ex) {
            throw new IOException("IOException", ex);
        }
        // A CredentialsException from the status call is wrapped as well, so this method only ever
        // throws IOException.
        try {
            return mRemote.getStatusApi().getStatus(tokenOsp.getUsername(),
                                                         tokenOsp.getPasswordHash(),
                                                         flavour,
                                                         locale);
        }
        catch (CredentialsException ex){
            throw new IOException("CredentialsException", ex);
        }
    }
}

package be.mt.corelib.manager;

import android.content.Context;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.List;

/**
 * This class is responsible for all the calls and communication with the
 * server that has to do with the supportwizzard summary.
 */

public class SupportWizzardSummaryManager
{
    /**
     * Application context.
     */
    private final Context mContext;

    /** An AuthManager instance */
    private final AuthManager mAuthManager;

    /** a RemoteApiProvider instance */
    private final RemoteApiProvider mRemote;

    /**
     * Constructor.
     * Initializes the Manager.
     */
    public SupportWizzardSummaryManager(Context context,
                                        RemoteApiProvider remote,
                                        AuthManager auth)
    {
        mContext = context;
        mRemote = remote;
        mAuthManager = auth;
    }

    /**
     * Helper method to loop though the DB and send all cached SWSummaries
     */
    public void sendCachedSummaries()
    {
        // Each cached summary is resent one at a time. Ones that fail again stay stored, and ones
        // that succeed are removed.
        List<SupportWizardSummary> list = getFromDb();
        if (null != list) {
            for (SupportWizardSummary sws : list) {
                sendSupportWizzardSummary(sws);
            }
        }
    }

    /**
     * Send the support wizard summary to the remote server.
     * In case of a communication error, cache the summary.
     */
    public void sendSupportWizzardSummary(SupportWizardSummary sws)
    {
        // Only IOException leads to caching, and any other exception reaches the caller.
        try {
            sendSupportWizardSummaryToServer(sws);
        } catch (IOException ex) {
            DebugLog.e("IOException in sendSupportWizzardSummary", ex);
            // The return skips the delete, so a summary that failed to send stays in the database
            // for sendCachedSummaries.
            saveToDb(sws);
            return;
        }
        // The delete runs after every successful send, whether or not the summary was ever cached.
        deleteFromDb(sws);
    }

    /**
     * Send the support wizard summary to the remote server.
     *
     * @throws IOException in case the communication with the server fails
     */
    private final boolean sendSupportWizardSummaryToServer(
            SupportWizardSummary sws)
            throws IOException
    {
        // Auth and credential failures become IOException, which makes sendSupportWizzardSummary
        // cache the summary.
        OspreyToken tokenOsp = null;
        try {
            tokenOsp = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (AuthException ex) {
            throw new IOException("AuthException", ex);
        } catch (IOException ex) {
            throw new IOException("IOException", ex);
        }
        try {
            return
                mRemote.getGlobalApi().supportWizardSummary(
                    tokenOsp.getUsername(),
                    tokenOsp.getPasswordHash(),
                    sws);
        }
        catch (CredentialsException ex){
            throw new IOException("CredentialsException", ex);
        }
    }

    /**
     * Convenience wrapper.
     */
    private List<SupportWizardSummary> getFromDb()
    {
        DatabaseAccess<SupportWizardSummary> mRepository;
        mRepository = new DatabaseAccess<>(mContext, SupportWizardSummary.class);
        return mRepository.getAll();
    }

    /**
     * Convenience wrapper.
     */
    private void saveToDb(SupportWizardSummary sws)
    {
        DatabaseAccess<SupportWizardSummary> mRepository;
        mRepository = new DatabaseAccess<>(mContext, SupportWizardSummary.class);
        // A negative id means the summary has never been stored, so it is inserted. Otherwise the
        // existing row is updated, so a repeated failure does not add a second row.
        if (sws.id < 0) {
            mRepository.create(sws);
        }
        else {
            mRepository.update(sws);
        }
    }

    /**
     * Convenience wrapper.
     */
    private void deleteFromDb(SupportWizardSummary sws)
    {
        DatabaseAccess<SupportWizardSummary> mRepository;
        mRepository = new DatabaseAccess<>(mContext, SupportWizardSummary.class);
        mRepository.delete(sws);
    }
}

/*
 * Supplies the call rating reasons for the app's flavour and locale, fetched from the call rating
 * API. A fetch replaces the reason rows in the database and stores the structure's timestamp in
 * default SharedPreferences. Reading the cache rebuilds a structure from those rows and that
 * timestamp. Provisioning fetches once and marks the first pull, sync fetches whenever
 * DataPullHelper reports a pull is due, and getRatingReasonStructure refreshes on demand.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.model.RatingReasonStructure;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;
import java.util.List;

public class RatingReasonProvider extends BaseDataProvider<RatingReasonStructure> implements Provisionable, Syncable{

    private final Context mContext;
    private final RemoteApiProvider mRemote;
    private final AppInfo mAppInfo;
    private final DataPullHelper mPullHelper;
    /**
     * Cached structure. It is null until getData or refresh fills it.
     */
    private RatingReasonStructure mReasons;

    /**
     * An interval of 0 is handed to DataPullHelper, whose shouldPull decides whether sync fetches.
     */
    private static final long PULL_INTERVAL = 0;
    private static final String PULL_ID = "FaqProvider";

    public RatingReasonProvider(Context context, RemoteApiProvider remote, AppInfo appInfo) {
        super(RatingReasonStructure.class);
        mContext = context;
        mRemote = remote;
        mAppInfo = appInfo;

        mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
    }

    @Override
    public void onProvisioning(ProvisioningManager pm) throws ProvisioningException, IOException {
        refresh();
        mPullHelper.notifyFirstPull();
    }

    @Override
    public void onProvisioned(ProvisioningManager pm) throws ProvisioningException, IOException {

    }


    @Override
    public void onReset(ProvisioningManager pm) {

    }

    @Override
    public RatingReasonStructure getData() {
        if(mReasons == null){
            mReasons = getReasonsFromDB();
        }

        return mReasons;
    }

    @Override
    public void refresh() throws IOException {
        String flavour = mAppInfo.flavour;
        String locale = mAppInfo.locale;


        // The current time is sent with the request, and the result replaces the cache before
        // being written to the database.
        mReasons = mRemote.getCallRatingApi().getRatingReasons(flavour, locale, System.currentTimeMillis());
        saveReasonsToDB(mReasons);
    }

    public RatingReasonStructure getRatingReasonStructure() throws IOException{
        mReasons = getData();

        // Refreshes whenever the cached timestamp is earlier than now. A structure read with no
        // stored timestamp has 0, so now minus 0 is positive and it is fetched again.
        if(mReasons== null || System.currentTimeMillis() - mReasons.getTimeStamp() > 0){
            refresh();
        }

        return mReasons;
    }



    private RatingReasonStructure getReasonsFromDB(){
        DatabaseAccess<RatingReason> reasonAccess = new DatabaseAccess<RatingReason>(mContext, RatingReason.class);
        List<RatingReason> data = reasonAccess.getAll();
        // The timestamp comes from preferences rather than from the rows, so it is 0 until a
        // structure has been saved.
        long timestamp = getLastCachedTimestamp();

        return new RatingReasonStructure(timestamp, data);
    }

    private void saveReasonsToDB(RatingReasonStructure reasons){
        DatabaseAccess<RatingReason> reasonAccess = new DatabaseAccess<RatingReason>(mContext, RatingReason.class);
        // All previous reasons are deleted before the new ones are inserted.
        reasonAccess.deleteAll();

        for(RatingReason reason : reasons.getRatingReasons()) {
            reasonAccess.create(reason);
        }

        setLastCachedTimestamp(reasons.getTimeStamp());
    }
    /**
     * Get the timestamp of the rating reason structure cached in the database.
     * @return The timestamp of the cached rating reason structure, 0 if none was stored.
     */
    private long getLastCachedTimestamp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String key = "CallRatingManager.lastCachedTimestamp";
        long value = 0;

        return prefs.getLong(key, value);
    }

    public void setLastCachedTimestamp(long timestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously, so the timestamp is stored before this method returns.
        prefs.edit().putLong("CallRatingManager.lastCachedTimestamp", timestamp).commit();
    }


    @Override
    public void sync(AuthManager manager) throws AuthException, IOException {
        if(mPullHelper.shouldPull()) {
            refresh();
            // Marked as pulled only after refresh returns without an exception.
            mPullHelper.notifyPulled();
        }
    }
}

/*
 * Keeps the sonar server URLs, requested from the server list API with the Osprey token's username
 * and password hash and the app version number. The URLs are stored as SonarServer rows with an
 * in-memory copy. Provisioning fails and resets provisioning when the list is empty or the
 * credentials are refused, while refresh keeps the old list in those cases. getData loads the
 * table only while the copy is null, and saveToDB and onReset update table and copy together.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.Intent;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.dao.BaseDataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SonarProvider extends BaseDataListProvider<String> implements Provisionable{

    private final Context mContext;
    private final AppInfo mAppInfo;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;
    /**
     * In-memory copy of the stored URLs. Null means it has not been loaded.
     */
    private List<String> mUrls;


    public SonarProvider(Context context, AppInfo appInfo, RemoteApiProvider remote, AuthManager authManager) {
        super(String.class);
        mContext = context;
        mAppInfo = appInfo;
        mRemote = remote;
        mAuthManager = authManager;
    }

    @Override
    public void onProvisioning(ProvisioningManager pm) throws ProvisioningException, IOException {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);

            List<String> sonars = mRemote.getServerListApi().getSonarServers(token.getUsername(), token.getPasswordHash(), mAppInfo.versionNumber, false);
            if(sonars.isEmpty()){
                // An empty list fails provisioning, with pm.reset() providing the intent carried
                // by the exception.
                throw new ProvisioningException(pm.reset());
            }
            saveToDB(sonars);

        } catch (AuthException e) {
            // An auth failure forwards its own intent, while a credentials error resets
            // provisioning instead.
            throw new ProvisioningException(e.getIntent(), e);
        } catch (CredentialsException e) {
            Intent resetIntent = pm.reset();
            throw new ProvisioningException(resetIntent, e);
        }

    }

    @Override
    public void onProvisioned(ProvisioningManager pm) throws ProvisioningException, IOException {

    }

    @Override
    public void onReset(ProvisioningManager pm) {
        DatabaseAccess<SonarServer> urlAccess = new DatabaseAccess<SonarServer>(mContext, SonarServer.class);
        urlAccess.deleteAll();
        // Dropping the copy makes the next getData reread the now empty table.
        mUrls = null;
    }

    @Override
    public List<String> getData() {
        // Loaded from the database once; saveToDB replaces this copy.
        if (mUrls == null) {
            mUrls = getFromDB();
        }
        return mUrls;
    }

    @Override
    public void refresh() throws IOException {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            List<String> sonars = mRemote.getServerListApi().getSonarServers(token.getUsername(), token.getPasswordHash(), mAppInfo.versionNumber, false);
            // An empty answer keeps the stored list, and auth or credentials failures are ignored,
            // but an IOException from the call still propagates.
            if(!sonars.isEmpty()) {
                saveToDB(sonars);
            }
        } catch (AuthException e) {
            // skip refresh
        } catch (CredentialsException e) {
            // skip refresh
        }
    }

    public List<String> getFromDB(){
        DatabaseAccess<SonarServer> urlAccess = new DatabaseAccess<SonarServer>(mContext, SonarServer.class);
        List<SonarServer> data = urlAccess.getAll();
        List<String> result = new ArrayList<String>(data.size());

        for(SonarServer entry : data){
            result.add(entry.url);
        }

        return result;
    }

    public void saveToDB(List<String> urls){
        DatabaseAccess<SonarServer> urlAccess = new DatabaseAccess<SonarServer>(mContext, SonarServer.class);

        // All rows are replaced, so the table holds exactly the given URLs, and that list becomes
        // the in-memory copy.
        urlAccess.deleteAll();
        for(String entry : urls){
            SonarServer server = new SonarServer();
            server.url = entry;
            urlAccess.create(server);
        }
        mUrls = urls;
    }

}

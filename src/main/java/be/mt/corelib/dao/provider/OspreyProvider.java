/*
 * Finds the Osprey servers that serve this app's version and keeps them in a database table with
 * an in-memory cache. Each URL in the osprey_list_server resource is POSTed in turn. The JSON
 * answer maps version strings to an Osprey version, and Osprey versions to server URLs. The first
 * answer that yields servers for the version, or for a shorter prefix of it, replaces the stored
 * servers. Provisioning refreshes this way every time, sync only when DataPullHelper says a pull
 * is due, and an empty list after provisioning raises a ProvisioningException aimed at
 * VersionDeprecatedActivity.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import be.mt.cherry.R;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.dao.BaseDataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.OspreyServerList;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.activity.VersionDeprecatedActivity;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OspreyProvider extends BaseDataListProvider<OspreyServer> implements Provisionable, Syncable{

    private final Context mContext;
    /**
     * Version looked up in the JSON versions map. findServerForVersion shortens it part by part,
     * splitting at dots and dashes.
     */
    private final String mPrefixedVersion;
    private final DataPullHelper mPullHelper;
    /**
     * Cached server list. It is null until getData loads it or saveServers sets it.
     */
    private List<OspreyServer> mOspreyServerList;

    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Pull interval handed to DataPullHelper, whose shouldPull decides whether sync refreshes.
     */
    private static final long PULL_INTERVAL = 60000;
    private static final String PULL_ID = "OspreyProvider";


    public OspreyProvider(Context context, String prefixedVersion){
        super(OspreyServer.class);
        mContext = context;
        mPrefixedVersion = prefixedVersion;
        mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
    }



    @Override
    public void onProvisioning(ProvisioningManager pm) throws ProvisioningException, IOException {
        IOException throwable = null;
        String[] urlList = mContext.getResources().getStringArray(R.array.osprey_list_server);

        // URLs are tried in resource order, and the loop returns at the first list that yields
        // servers.
        for (String osprey_url : urlList) {
            try {
                OspreyServerList ospreyServerList = getOspreyListFromServer(osprey_url);
                List<OspreyServer> servers = findServerForVersion(ospreyServerList, mPrefixedVersion);
                if (!servers.isEmpty()) {
                    saveServers(servers);
                    return;
                }
            } catch (IOException e) {
                /*any success will void this throwable, but if all fails it will be rethrown*/
                throwable = e;
            }
        }

        // Holds the last IOException, which is rethrown when no URL yielded servers and at least
        // one failed, even if another answered without a match. Otherwise checkDeprecated judges
        // whatever list is already cached.
        if(throwable!=null) throw throwable;
        /*if not thrown yet, we should check for deprecated version name*/
        checkDeprecated();
    }

    @Override
    public void onProvisioned(ProvisioningManager pm) throws ProvisioningException, IOException {
        // The cached list is loaded first, so checkDeprecated sees the stored servers even when no
        // refresh is due.
        mOspreyServerList = getData();
        refreshIfRequired();
        /*always check for deprecation*/
        checkDeprecated();
    }

    @Override
    public void onReset(ProvisioningManager pm) {}

    private List<OspreyServer> getOspreysFromDb(){
        DatabaseAccess<OspreyServer> repo = new DatabaseAccess<OspreyServer>(mContext, OspreyServer.class);
        return repo.getAll();
    }

    @Override
    public List<OspreyServer> getData() {
        // Read from the database once; saveServers replaces this copy.
        if (mOspreyServerList == null) {
            mOspreyServerList = getOspreysFromDb();
        }

        return mOspreyServerList;
    }

    @Override
    public void refresh() throws IOException {
        IOException throwable = null;
        String[] urlList = mContext.getResources().getStringArray(R.array.osprey_list_server);

        for(String osprey_url : urlList) {
            try {
                OspreyServerList ospreyServerList = getOspreyListFromServer(osprey_url);
                List<OspreyServer> servers = findServerForVersion(ospreyServerList, mPrefixedVersion);
                if(!servers.isEmpty()) {
                    saveServers(servers);
                    return;
                }
            } catch(IOException e) {
                /*any success will void this throwable, but if all fails it will be rethrown*/
                throwable = e;
            }
        }

        // The last failure is rethrown only if no URL produced servers. With no failure and no
        // match, the stored list stays as it was.
        if(throwable!=null)throw throwable;

    }

    public void saveServers(List<OspreyServer> servers){
        DatabaseAccess<OspreyServer> repo = new DatabaseAccess<OspreyServer>(mContext, OspreyServer.class);
        // The table is emptied before inserting, so it ends up holding exactly these servers,
        // which also become the cache.
        repo.deleteAll();
        for(OspreyServer server : servers){
            repo.create(server);
        }
        mOspreyServerList = servers;
    }

    private static List<OspreyServer> findServerForVersion(OspreyServerList ospreyServerList, String version){
        List<OspreyServer> servers;
        // Any missing piece, including an unknown version, falls back to a shorter version.
        // Example: if 2.3.1-beta is absent, the lookups go to 2.3.1, then 2.3, then 2, and once 2
        // has no dot or dash left the result is an empty list.
        if(ospreyServerList == null
                || ospreyServerList.getVersions()==null
                || ospreyServerList.getVersions().isEmpty()
                || ospreyServerList.getVersions().get(version)==null) {
            String stripped = stripLastPart(version);
            if(stripped != null) {
                servers = findServerForVersion(ospreyServerList, stripped); /*recursive*/
            }
            else{
                servers = new ArrayList<OspreyServer>(0);
            }
        }
        else {
            servers = new ArrayList<OspreyServer>();
            String ospreyVersion =  ospreyServerList.getVersions().get(version);
            // The versions map names an Osprey version key that selects URLs in the servers map. A
            // key with no entry there gives an empty list without trying a shorter version.
            List<String> serverUrls = ospreyServerList.getServers().get(ospreyVersion);

            if(serverUrls != null) {
                for (String url : serverUrls) {
                    OspreyServer ospreyServer = new OspreyServer();
                    ospreyServer.url = url;
                    // Every server gets the same priority of 1.
                    ospreyServer.priority = 1;
                    servers.add(ospreyServer);
                }
            }
        }

        return servers;
    }

    /**
     * removes the last part of a version string
     * @param version the full version string
     * @return The partial version, null if no relevant part could be stripped
     */
    private static String stripLastPart(String version) {
        int index = version.lastIndexOf(".");
        int index2 = version.lastIndexOf("-");
        // Cuts at whichever separator comes last. For 2.3.1-beta the dash wins, giving 2.3.1; for
        // 2.3.1 the dot gives 2.3.
        if(index2 > index) index = index2;

        if(index < 0) return null;
        else return version.substring(0, index);
    }

    private OspreyServerList getOspreyListFromServer(String url) throws IOException {
        OspreyServerList ospreyServerList;
        try {
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(url);

            // A POST without a body. The response entity is then read to its end as UTF-8 in
            // 4096-char chunks.
            HttpResponse response = httpclient.execute(httppost);

            InputStream inputStream = response.getEntity().getContent();
            InputStreamReader in = new InputStreamReader(inputStream, DEFAULT_ENCODING);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int readChars;
            while ((readChars = in.read(buffer)) != -1) {
                sb.append(buffer, 0, readChars);
            }

            String json = sb.toString();
            // The cast expects a top-level JSON object. Any other value, a network error or a
            // parse error ends up in the catch below.
            JSONObject jObject = (JSONObject) new JSONTokener(json).nextValue();

            ospreyServerList = parseOspreyList(jObject);

        }catch(Exception e){
            // Every failure becomes an IOException naming the URL, which lets the provisioning and
            // refresh loops move on to the next URL.
            throw new IOException("Couldn't fetch Ospreys from: "+url);
        }

        return ospreyServerList;
    }

    private OspreyServerList parseOspreyList(JSONObject jsonObject){
        OspreyServerList ospreyServerList = new OspreyServerList();
        // A JSONException fails the whole list; the caller turns it into an IOException.
        try {
            JSONObject jsonObjectVersions = jsonObject.getJSONObject("versions");
            Iterator<String> jsonVersions = jsonObjectVersions.keys();
            while(jsonVersions.hasNext()){
                String key = jsonVersions.next();
                ospreyServerList.getVersions().put(key, jsonObjectVersions.getString(key));
            }

            JSONObject jsonObjectServers = jsonObject.getJSONObject("servers");
            Iterator<String> jsonServers = jsonObjectServers.keys();
            while(jsonServers.hasNext()){
                String key = jsonServers.next();
                JSONArray jsonArray = jsonObjectServers.getJSONArray(key);
                // Entries with an empty key or an empty array are skipped, so a version pointing
                // at them finds no servers.
                if(!TextUtils.isEmpty(key) && jsonArray.length()>0) {
                    ArrayList<String> serverArrayList = new ArrayList<String>();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        serverArrayList.add(jsonArray.getString(index));
                    }
                    ospreyServerList.getServers().put(key, serverArrayList);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return ospreyServerList;
    }

    @Override
    public void sync(AuthManager authManager) throws AuthException, IOException {
        refreshIfRequired();
    }

    private void refreshIfRequired() throws IOException {
        // notifyPulled runs only after refresh returns, so a refresh that throws leaves the pull
        // due for the next call.
        if(mPullHelper.shouldPull()) {
            refresh();
            mPullHelper.notifyPulled();
        }
    }

    private void checkDeprecated() throws ProvisioningException {
        // A null or empty cache means no server serves this version, and the exception carries an
        // intent for VersionDeprecatedActivity.
        if(mOspreyServerList == null || mOspreyServerList.isEmpty()){
            Intent intent = new Intent(mContext, VersionDeprecatedActivity.class);
            throw new ProvisioningException(intent);
        }
    }
}

/*
 * Builds a JSON-RPC implementation for each remote API interface. Every getter calls getClient,
 * which asks the DataListProvider for the current server list and wraps it in a new
 * RedundantJSONRPCHttpClient. As a result, each API object owns its own client, and a change to
 * the server list is seen by the next getter call but not by objects already handed out. The
 * context and version name given to the constructor pass unchanged into every client.
 */
package be.mt.corelib.remote.jsonrpc;

import android.content.Context;

import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.jsonrpc.RedundantJSONRPCHttpClient;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.api.CallAuthorizationApi;
import be.mt.corelib.remote.api.CallRatingApi;
import be.mt.corelib.remote.api.CreditApi;
import be.mt.corelib.remote.api.FaqApi;
import be.mt.corelib.remote.api.GlobalApi;
import be.mt.corelib.remote.api.IdentityApi;
import be.mt.corelib.remote.api.PreferenceApi;
import be.mt.corelib.remote.api.ProvisioningApi;
import be.mt.corelib.remote.api.ServerListApi;
import be.mt.corelib.remote.api.SpecialNumberApi;
import be.mt.corelib.remote.api.StatusApi;
import be.mt.corelib.remote.api.TermsAndConditionApi;
import be.mt.corelib.remote.api.VerificationApi;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;

public class RemoteApiProviderRPC implements RemoteApiProvider {

	private final Context mContext;
	private final String mVersionName;

	/**
	 * Read on every getClient call, not once in the constructor.
	 */
	private final DataListProvider<OspreyServer> mServerProvider;

	public RemoteApiProviderRPC(Context context, String versionName, DataListProvider<OspreyServer> serverProvider) {
		mContext = context;
		mVersionName = versionName;
		mServerProvider = serverProvider;
	}
	
	/**
	 * Protected, so a subclass can swap the transport; all getters go through here.
	 */
	protected JSONRPCClient getClient() {
		List<OspreyServer> urlList = mServerProvider.getData();
		// The whole list is passed in, leaving the choice among servers to
		// RedundantJSONRPCHttpClient.
		JSONRPCClient client = new RedundantJSONRPCHttpClient(mContext, urlList, mVersionName);
		// 10 * 1000 = 10000 is used for the connect timeout, and the socket timeout below uses the
		// same value. Both are set before the client is returned.
		client.setConnectionTimeout(10 * 1000);
		// Debug output stays off for every client built here.
		client.setDebug(false);
		client.setSoTimeout(10 * 1000);

		return client;
	}
	
	@Override
	public CallAuthorizationApi getCallAuthorizationApi() {
		// Each call returns a new API object with a new client, so callers wanting one client
		// across several calls must keep the returned object.
		return new CallAuthorizationRPC(getClient());
	}
	
	@Override
	public CallRatingApi getCallRatingApi() {
		return new CallRatingRPC(getClient());
	}
	
	@Override
	public CreditApi getCreditApi() {
		return new CreditRPC(getClient());
	}
	
	@Override
	public FaqApi getFaqApi() {
		return new FaqRPC(getClient());
	}
	
	@Override
	public GlobalApi getGlobalApi() {
		return new GlobalRPC(getClient());
	}
	
	@Override
	public ProvisioningApi getProvisioningApi() {
		return new ProvisioningRPC(getClient());
	}
	
	@Override
	public ServerListApi getServerListApi() {
		return new ServerListRPC(getClient());
	}
	
	@Override
	public CallApi getCallApi() {
		return new CallRPC(getClient());
	}

	@Override
	public PreferenceApi getPreferenceApi() {
		return new PreferenceRPC(getClient());
	}

	@Override
	public SpecialNumberApi getSpecialNumberApi() {
		return new SpecialNumberRPC(getClient());
	}

	@Override
	public StatusApi getStatusApi() {
		return new StatusRPC(getClient());
	}

	@Override
	public VerificationApi getVerificationApi() {
		return new VerificationRPC(getClient());
	}

	@Override
	public IdentityApi getIdentityApi() {
		return new IdentityRPC(getClient());
	}

	@Override
	public TermsAndConditionApi getTermsAndConditionApi() {
		return new TermsAndConditionRPC(getClient());
	}
}

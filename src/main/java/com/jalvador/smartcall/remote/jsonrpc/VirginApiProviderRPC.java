/*
 * Reuses the base JSON-RPC setup and wraps its client in a VirginRPC.
 */
package com.jalvador.smartcall.remote.jsonrpc;

import android.content.Context;

import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.remote.jsonrpc.RemoteApiProviderRPC;

import com.jalvador.smartcall.remote.VirginApiProvider;
import com.jalvador.smartcall.remote.api.VirginApi;

public class VirginApiProviderRPC extends RemoteApiProviderRPC implements VirginApiProvider {

	public VirginApiProviderRPC(Context context, String versionName, DataListProvider<OspreyServer> serverProvider) {
		super(context, versionName, serverProvider);
	}

	@Override
	public VirginApi getVirginApi() {
		// Each call returns a new VirginRPC that shares the client from getClient instead of
		// holding its own.
		return new VirginRPC(getClient());
	}
}

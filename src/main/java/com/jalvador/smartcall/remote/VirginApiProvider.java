/*
 * Remote API provider that also hands out the app's own VirginApi.
 */
package com.jalvador.smartcall.remote;

import be.mt.corelib.remote.RemoteApiProvider;

import com.jalvador.smartcall.remote.api.VirginApi;

/**
 * The corelib backend APIs plus the app's own.
 */
public interface VirginApiProvider extends RemoteApiProvider {

	VirginApi getVirginApi();
}

/*
 * Builds lists of web addresses from the osprey server records held by the data provider, one
 * entry per record in provider order, for the kind of page asked for. The public methods pick a
 * page type and delegate to a single private builder, and only the terms-and-conditions address
 * carries user data.
 */
package be.mt.cherry.servers;

import android.content.Context;

import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.helper.VersionHelper;
import be.mt.corelib.model.OspreyServer;

import java.util.ArrayList;
import java.util.List;

public class Urls {
	
    private enum OspreyUrlType {

        CLIENT_API,
        TERMS_AND_CONDITIONS,
        SUPPORT,
        INVITE_FRIEND

    }

    public static List<String> getUrlsTermsAndConditions(String username,String flavour) {
        return getUrls(OspreyUrlType.TERMS_AND_CONDITIONS, username, flavour);
    }
    
	public static List<String> getUrlsSupport() {
        return getUrls(OspreyUrlType.SUPPORT);
    }
	
	public static List<String> getUrlsInviteFriend() {
        return getUrls(OspreyUrlType.INVITE_FRIEND);
    }
	
	/**
	 * Takes the username and app flavour from the context and returns one terms URL per server.
	 */
	public static List<String> getUrlTermsAndConditions(Context context){
		return getUrlsTermsAndConditions(CherryUtils.getUsername(context),VersionHelper.getAppFlavour(context));
	}
    
    private static List<String> getUrls(OspreyUrlType type) {
        return getUrls(type, null, null);
    }

	/**
	 * The list is sized to the server count and gets exactly one URL per server. For terms,
	 * username and flavour are concatenated as they stand, so a null becomes the text null, e.g.
	 * base?userid=null&flavour=null.
	 */
	private static List<String> getUrls(OspreyUrlType type, String username, String flavour) {
        final DataListProvider<OspreyServer> ospreyProvider = BaseApplication.App.Data.getListProviderForData(OspreyServer.class);
        final List<OspreyServer> servers = ospreyProvider.getData();
        final List<String> ret = new ArrayList<String>(servers.size());
        for (OspreyServer s : servers) {
            switch (type) {
            case CLIENT_API:
                ret.add(s.getClientApiUrl());
                break;
            case TERMS_AND_CONDITIONS: 
                ret.add(s.getUrlTCS() + "?userid="+username+"&flavour="+flavour);
                break;
            case SUPPORT: 
                ret.add(s.getUrlSupport());
                break;

            case INVITE_FRIEND:
                ret.add(s.getUrlInviteFriend());
                break;
            }
        }
        return ret;
    }
}

/*
 * Sends named JSON-RPC procedures through the client handed to the BaseRpcCaller constructor (read
 * back as mClient) and turns each reply into model objects with JacksonUtils or org.json. Every
 * method handles failure the same way. A JSONRPCException is first offered to the ExceptionChecker
 * checks, then to RemoteHelper.handleUnexpectedException, and finally rethrown wrapped in a
 * RuntimeException. When an object reply parses to null, it is reported through
 * RemoteHelper.handleInvalidResponse. The friend-lookup reply is a nested JSON object that
 * getContactsFromObject unpacks into CherryContact entries.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.cherry.contacts.CherryContact;
import be.mt.cherry.contacts.ContactsUtil;
import be.mt.cherry.contacts.EnduserInvalidException;
import be.mt.corelib.model.EndUser;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.PartnersApi;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.remote.api.GlobalApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalRPC extends BaseRpcCaller implements GlobalApi {

	/**
	 * Type tag that marks an identity entry in the findMyFriendsEx reply as a phone number. It is
	 * compared against the first element of each identity array.
	 */
	private static final String PHONE_NUMBER_KEY = "TEL";
	
	public GlobalRPC(JSONRPCClient client) {
		super(client);
	}
	
	@Override
	public List<ServiceHandoverNumber> getHandoverNumbers(String username, String passHash) throws CredentialsException, IOException {
		try {
			String hoNumbers = mClient.callString("whl.getHandoverNumbers", username, passHash);
			return JacksonUtils.toList(hoNumbers, ServiceHandoverNumber.class);
		} catch (JSONException e) {
			// Parse errors from JacksonUtils.toList are not RPC failures, so they skip the
			// ExceptionChecker steps and go straight to the generic handler.
			RemoteHelper.handleUnexpectedException("whl.getHandoverNumbers", e);
			throw new RuntimeException(e);
		} catch (JSONRPCException e) {
			// The checks run before the generic handler so that transport and login failures can
			// surface as the declared IOException or CredentialsException. Anything that passes
			// all of them is reported and then wrapped.
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.getHandoverNumbers", e);
			// This throw ends the method even if the handler returns, so every path yields a list
			// or an exception.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public ArrayList<CherryContact> getCherryUsers(String username, String passHash, String[][] numbers) throws CredentialsException, IOException {
		try {
			// numbers is passed as a two-dimensional array. The reply is a JSON object keyed by
			// end-user string, as getContactsFromObject expects.
			JSONObject users = mClient.callJSONObject("whl.findMyFriendsEx", username, passHash, numbers);
			return getContactsFromObject(users);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.findMyFriendsEx", e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException("whl.findMyFriendsEx", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean supportWizardSummary(String username, String passHash, SupportWizardSummary summary) throws CredentialsException, IOException {
		// JSON-RPC parameters are positional, so this order is the contract: index 0 and 1 are the
		// credentials and the summary fields follow. A null summary fails here with a
		// NullPointerException.
		Object[] params = new Object[] { username, passHash, summary.timestamp, summary.failedTestName, summary.extraFailedInfo,
				summary.wifiEssid, summary.wifiBssid, summary.wifiSignalStrength, summary.localIp, summary.remoteIp, summary.usedPort,
				summary.settingsHoEnabled, summary.settingsAutoStart, summary.settingsWifiDirect };

		// Missing summary values are sent as empty strings
		for (int i = 2; i < params.length; i++) {
			// The loop starts at 2, so only summary fields are blanked and null credentials are
			// sent as they are. For example, a summary with no wifiBssid sends "" at index 6.
			if (params[i] == null) {
				params[i] = "";
			}
		}
		
		try {
			return mClient.callBoolean("tgp.supportWizardSummary", params);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.supportWizardSummary", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public PartnersApi getPartnersApiEndpoint(String appName, String version) throws IOException {
		try {
			// The third argument is a literal false. No credentials are sent, so this method skips
			// the credentials check.
			String jsonString = mClient.callString("whl.getPartnersAPIEndpoint", appName, version, false);
			PartnersApi result = JacksonUtils.toObject(jsonString, PartnersApi.class);
			// A null result means the reply yielded no object, and it is reported through
			// handleInvalidResponse before the return.
			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.getPartnersAPIEndpoint");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getPartnersAPIEndpoint", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public EndUser getEnduserData(String username, String passHash, long enduserId) throws CredentialsException, UnknownUserException, IOException {
		try {
			String jsonString = mClient.callString("whl.getEnduserData", username, passHash, enduserId);
			EndUser result = JacksonUtils.toObject(jsonString, EndUser.class);
			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.getEnduserData");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			// This extra check lets the call surface UnknownUserException, which no other method
			// in this class declares.
			ExceptionChecker.checkUnknownUserException(e);
			RemoteHelper.handleUnexpectedException("whl.getEnduserData", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public long getEnduserId(String username, String passHash) throws CredentialsException, IOException {
		try {
			// callLong yields a primitive, so there is no null result to check.
			return mClient.callLong("whl.requestEndUserId", username, passHash);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.requestEndUserId", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void reportClientVersionEx(String username, String passHash, String platform, String appVersion, String manufacturer, String model,
			String osVersion, String language) throws CredentialsException, IOException {
		try {
			// The string reply is discarded, and only a failure reaches the caller.
			mClient.callString("whl.reportClientVersionEx", username, passHash, platform, appVersion, manufacturer, model, osVersion, language);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.reportClientVersionEx", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public OrganizationUrls getOrganizationUrls(String flavour, String locale) throws IOException {
		try {
			// Like getPartnersApiEndpoint, this call needs no credentials and checks only for IO
			// failures.
			String jsonString = mClient.callString("whl.getOrganizationUrls", flavour, locale);
			OrganizationUrls result = JacksonUtils.toObject(jsonString, OrganizationUrls.class);
			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.getOrganizationUrls");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getOrganizationUrls", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each key of the reply is an end-user string, and each value is an array of identity pairs: a
	 * type tag followed by its value. One contact is built per identity. For example,
	 * {"k":[["TEL","123"],["TEL","456"]]} yields two contacts sharing one end-user id, provided k
	 * parses.
	 */
	private ArrayList<CherryContact> getContactsFromObject(JSONObject users) throws JSONException {
		ArrayList<CherryContact> result = new ArrayList<CherryContact>();
		JSONArray names = users.names();
		// org.json returns null from names() for an empty object, and that case yields an empty
		// list.
		if (names != null) {
			for (int i = 0; i < names.length(); i++) {
				String endUser = names.getString(i);
				JSONArray identities = users.getJSONArray(endUser);
				for (int j = 0; j < identities.length(); j++) {
					JSONArray identity = identities.getJSONArray(j);
					CherryContact contact = new CherryContact();
					try {
						// An unparsable key skips this identity. Since every identity under that
						// key fails the same way, all of them are dropped.
						contact.setEnduserId(ContactsUtil.parseIdFromEnduser(endUser));
					} catch (EnduserInvalidException e) {
						continue;
					}
					if (identity.get(0).equals(PHONE_NUMBER_KEY)) {
						// The cast assumes the value element is a JSON string; any other type
						// throws ClassCastException.
						contact.setPhoneNumber((String) identity.get(1));
					}
					// Only contacts with a non-empty phone number are kept.
					if (!contact.getPhoneNumber().equals("")) {
						result.add(contact);
					}
				}
			}
		}
		return result;
	}
	
}

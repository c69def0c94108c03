/*
 * Calls each API of VirginApiProviderRPC against the Backend and checks both the parsed replies
 * and what the Backend recorded. `setUp` requests credentials for a landline and turns the
 * password into the digest that every signed call takes together with the username. `provider`
 * builds a client over a fixed list of Osprey server URLs, which it tries in the order given. Some
 * tests provoke the API's error cases, each expected as its own exception type.
 */
package com.jalvador.smartcall.remote.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import be.mt.cherry.tools.MD5;
import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.api.CallAuthorizationApi;
import be.mt.corelib.remote.exception.CallNotPossibleException;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.FaqUpToDateException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.remote.api.VirginApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VirginApiProviderRPCTest {

	/**
	 * The landline every test signs in with, and for which `Backend.lastSmsCode` is read.
	 */
	private static final String FIXED = "02012345678";

	private VirginApiProviderRPC remote;
	private String user;
	private String hash;

	@Before
	public void setUp() throws Exception {
		TestAccounts.freshBackend();
		remote = provider(Backend.baseUrl());
		UsernamePasswordCombo combo = remote.getVirginApi().requestCredentials(FIXED, "device-1");
		user = combo.username;
		// Digest of "username:realm:password" with the realm string shown; a wrong hash later
		// gives CredentialsException.
		hash = MD5.md5(user + ":realm.example:" + combo.password);
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	private static VirginApiProviderRPC provider(final String... urls) {
		// `getData` builds new servers on every call, in the order of `urls`; `refresh` does
		// nothing, so the list never changes during a test.
		return new VirginApiProviderRPC(RuntimeEnvironment.getApplication(), "1.0", new DataListProvider<OspreyServer>() {
			@Override
			public List<OspreyServer> getData() {
				List<OspreyServer> servers = new ArrayList<OspreyServer>();
				for (String url : urls) {
					OspreyServer server = new OspreyServer();
					server.url = url;
					servers.add(server);
				}
				return servers;
			}

			@Override
			public void refresh() {
			}
		});
	}

	@Test
	public void credentialsFromFixedLineOpenTheAccount() throws Exception {
		assertEquals("Basic", remote.getVirginApi().getUserPlans(user, hash, "en").get(0).name);
		try {
			// A hash not built from the real password is rejected with CredentialsException.
			remote.getVirginApi().getUserPlans(user, MD5.md5("wrong"), "en");
			fail();
		} catch (CredentialsException expected) {
		}
		try {
			// A landline unknown to the Backend cannot get credentials.
			remote.getVirginApi().requestCredentials("02099999999", "device-1");
			fail();
		} catch (WrongFixedCliException expected) {
		}
	}

	@Test
	public void smsCodeVerifiesTheNumber() throws Exception {
		remote.getVerificationApi().requestVerificationSms(user, hash, false, "smartcall");
		String code = Backend.lastSmsCode(FIXED);
		try {
			// Any code other than the one sent gives WrongCodeException: "0001" if the real code
			// is "0000", otherwise "0000".
			remote.getVirginApi().verifyCode(user, hash, code.equals("0000") ? "0001" : "0000");
			fail();
		} catch (WrongCodeException expected) {
		}
		remote.getVirginApi().verifyCode(user, hash, code);
		assertTrue(remote.getVerificationApi().isNumberVerified(user, hash));
	}

	@Test
	public void tooManyWrongCodesVoidTheCode() throws Exception {
		VirginApi api = remote.getVirginApi();
		remote.getVerificationApi().requestVerificationSms(user, hash, false, "smartcall");
		String code = Backend.lastSmsCode(FIXED);
		String wrong = code.equals("0000") ? "0001" : "0000";
		// The first two wrong codes are refused as wrong.
		for (int i = 0; i < 2; i++) {
			try {
				api.verifyCode(user, hash, wrong);
				fail();
			} catch (WrongCodeException expected) {
			}
		}
		// The third wrong code, and then even the right one, are refused with
		// MaxAttemptsException, so the code can no longer be used.
		for (String attempt : new String[] { wrong, code }) {
			try {
				api.verifyCode(user, hash, attempt);
				fail();
			} catch (MaxAttemptsException expected) {
			}
		}
	}

	@Test
	public void serverListsAndStatusOfTheAccount() throws Exception {
		assertEquals("127.0.0.1:5060", remote.getServerListApi().getSpearServers(user, hash, "1", false).get(0));
		assertEquals("ACTIVE", remote.getStatusApi().getStatus(user, hash, "smartcall", "en").getState().name());
	}

	@Test
	public void callsAreAuthorizedByNumberRules() throws Exception {
		// The Backend allows the first number, and the second is refused as a destination that is
		// not allowed.
		assertEquals(CallAuthorizationApi.Decision.ALLOWED,
				remote.getCallAuthorizationApi().getAuthorizationResponseDecision(user, hash, "+442071234567"));
		try {
			remote.getCallAuthorizationApi().getAuthorizationResponseDecision(user, hash, "09001234567");
			fail();
		} catch (CallNotPossibleException e) {
			assertEquals(CallNotPossibleException.Reason.DESTINATION_NOT_ALLOWED, e.getReason());
		}
	}

	@Test
	public void subscriberPreferencesAreKept() throws Exception {
		remote.getPreferenceApi().updateSubscriberPreferences(user, hash, true);
		assertTrue(remote.getPreferenceApi().getSubscriberPreferences(user, hash).privacybit);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void callSummaryAndAttemptsAreRecorded() throws Exception {
		CallApi api = remote.getCallApi();
		// Only the remote number is checked later; the returned id is what `updateCallSummary`
		// uses to find this summary.
		int id = api.callSummaryEx(user, hash, null, 1, 2, false, "PCMA", "+442071234567", 1000L, 61000L, 60000L, "outgoing", 0,
				0, 0, 0, 0, true, false, true, 0, 0.5f, 5060, "call-1", 0f, 1f, 0f, 0f, "home", -60f);
		// A raw generic array of Pair, hence the unchecked warning suppressed on the method.
		api.updateCallSummary(user, hash, id, new Pair[] { new Pair<String, Object>("quality_rating", 4) });
		api.addCallAttempt(user, hash, 1700000000000L, CallApi.CallAttemptReason.GSM_HAS_WIFI);

		// The quality rating sent in the update shows up on the recorded summary itself.
		JsonNode summary = Backend.recorded("tgp.callSummaryEx").get(0);
		assertEquals("+442071234567", summary.path("remotenumber").asText());
		assertEquals(4, summary.path("quality_rating").asInt());
		assertEquals("GSM_HAS_WIFI", Backend.recorded("tgp.addCallAttempt").get(0).path("reason").asText());
	}

	@Test
	public void numbersForTheAccount() throws Exception {
		assertEquals("112|999", remote.getSpecialNumberApi().getSpecialNumbers("smartcall").get(0).number_regex);
		assertEquals("+442071234567", remote.getSpecialNumberApi().getHandoverNumbers(user, hash).get(0).number);
		assertEquals(44, remote.getSpecialNumberApi().getAllowedDestinations(user, hash).destinations[0]);
		assertEquals("+447700900123", remote.getIdentityApi().myIdentities(user, hash).getCurrentIdentity().value);
	}

	@Test
	public void contentIsSentOnlyWhenNewer() throws Exception {
		assertEquals("Calls", remote.getFaqApi().getFaq("smartcall", "android", "1.0", "en").faq.get(0).title);
		long terms = remote.getTermsAndConditionApi().getCurrentTerms("smartcall", "en", "").timestamp;
		// Accepting the current terms by their timestamp returns true.
		assertTrue(remote.getTermsAndConditionApi().acceptTerms(user, hash, terms));
		try {
			// Asking again while holding that timestamp gives TermsAndConditionUpToDateException
			// instead of the text.
			remote.getTermsAndConditionApi().getCurrentTerms("smartcall", "en", String.valueOf(terms));
			fail();
		} catch (TermsAndConditionUpToDateException expected) {
		}
		try {
			// The FAQ given the same timestamp is likewise reported as up to date rather than sent
			// again.
			remote.getFaqApi().getFaq("smartcall", "android", "1.0", "en", terms);
			fail();
		} catch (FaqUpToDateException expected) {
		}
		assertEquals("ECHO", remote.getCallRatingApi().getRatingReasons("smartcall", "en", 0).getRatingReasons().get(0).getReasonCode());
	}

	@Test
	public void creditAndAccountData() throws Exception {
		assertEquals(3600, remote.getCreditApi().getCreditDuration(user, hash));
		assertEquals("5.00", remote.getCreditApi().getDetailedCredit(user, hash).money_left);
		assertEquals(42, remote.getGlobalApi().getEnduserId(user, hash));
		// Reporting the client version is checked through the parameters the Backend recorded
		// under its method name.
		remote.getGlobalApi().reportClientVersionEx(user, hash, "android", "1.0", "maker", "phone", "android-15", "en_US");
		assertEquals("1.0", Backend.recorded("whl.reportClientVersionEx").get(0).path("appVersion").asText());
		assertNotNull(remote.getGlobalApi().getOrganizationUrls("smartcall", "en"));
	}

	@Test
	public void nextOspreyServerIsTriedWhenOneIsDown() throws Exception {
		// The first URL comes before the Backend's; the status call still succeeds, so the client
		// went on to the next server in the list.
		VirginApiProviderRPC redundant = provider("http://127.0.0.1:1", Backend.baseUrl());
		assertEquals("ACTIVE", redundant.getStatusApi().getStatus(user, hash, "smartcall", "en").getState().name());
	}
}

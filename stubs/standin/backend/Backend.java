/*
 * Stand-in for the provider's backend, which can't be had: an in-process HTTP server on 127.0.0.1 serving the Osprey
 * list (POST /osprey), the JSON-RPC client API (POST /api) and small pages (/tcs, /support, /invite + referrer). It works on its
 * own state, seeded from standin/backend/backend-data.json ("{port}" there becomes the port), and is also the SMS gateway.
 * It also starts the SIP and STUN servers of its server lists (Peers).
 */
package standin.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Backend {

	public static final int DEFAULT_PORT = 18765;

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("whl.requestCredentials",
			"whl.requestUsernameAndPasswordWithLogin", "whl.createEnduser", "whl.getSpecialNumbers", "whl.getOrganizationUrls",
			"whl.getPartnersAPIEndpoint", "whl.getFaq", "whl.getRatingReasons", "whl.getCurrentTerms"));
	private static final String SUMMARY = "phoneFamily manufacturer model systemVersion systemFingerprint clientSoftwareVersion "
			+ "cellID lac crypted codecs remotenumber callStarted callEnded voiceDuration direction qualityRating nbSuccessfulV2DHO "
			+ "nbSuccessfulD2VHO nbFailedV2DHO nbFailedD2VHO handoverEnabled alwaysOnWifi incomingVoipCalls handovertriggers "
			+ "packetloss sipServerPort sipCallId vqiStatusNa vqiStatusGood vqiStatusAvg vqiStatusBad";
	private static final String SUMMARY_EX = "systemFingerprint cellID lac crypted codecs remotenumber callStarted callEnded "
			+ "voiceDuration direction qualityRating nbSuccessfulV2DHO nbSuccessfulD2VHO nbFailedV2DHO nbFailedD2VHO handoverEnabled "
			+ "alwaysOnWifi incomingVoipCalls handovertriggers packetloss sipServerPort sipCallId vqiStatusNa vqiStatusGood "
			+ "vqiStatusAvg vqiStatusBad wifiAccessPoint wifiSignalStrength";
	private static final String WIZARD = "timestamp failedTestName extraFailedInfo wifiEssid wifiBssid wifiSignalStrength localIp "
			+ "remoteIp usedPort settingsHoEnabled settingsAutoStart settingsWifiDirect";

	private static HttpServer sServer;
	private static int sPort = DEFAULT_PORT;
	private static JsonNode sData;
	private static Map<String, ObjectNode> sAccounts;
	/** username -> {fixed line, password, device} */
	private static Map<String, String[]> sCredentials;
	private static Map<String, Code> sCodes;
	private static Map<String, String> sSms;
	private static Map<String, List<JsonNode>> sRecords;
	private static int sNextId;

	private static final class Code {
		String value;
		int attempts;
		long expires;
	}

	private static final class Fault extends RuntimeException {
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private Backend() {
	}

	/** Starts the server on 127.0.0.1:port with fresh state (nothing if it is running) and the peers (if they were stopped). */
	public static synchronized void start(int port) throws IOException {
		Peers.start();
		if (sServer != null) return;
		sPort = port;
		reset();
		sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		sServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null) sServer.stop(0);
		sServer = null;
		Peers.stop();
	}

	/** Drops all state and reloads the seed data. */
	public static synchronized void reset() throws IOException {
		InputStream in = Backend.class.getResourceAsStream("backend-data.json");
		sData = JSON.readTree(new String(readAll(in), "UTF-8").replace("{port}", String.valueOf(sPort)));
		in.close();
		sAccounts = new LinkedHashMap<String, ObjectNode>();
		Iterator<Map.Entry<String, JsonNode>> it = sData.path("accounts").fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			sAccounts.put(e.getKey(), ((ObjectNode) e.getValue().deepCopy()).put("fixed", e.getKey()));
		}
		sCredentials = new HashMap<String, String[]>();
		sCodes = new HashMap<String, Code>();
		sSms = new HashMap<String, String>();
		sRecords = new HashMap<String, List<JsonNode>>();
		sNextId = 0;
	}

	public static String baseUrl() {
		return "http://127.0.0.1:" + sPort;
	}

	/** The last SMS code sent to a number; a fixed line stands for its account's mobile number. */
	public static synchronized String lastSmsCode(String number) {
		ObjectNode account = sAccounts.get(number);
		return sSms.get(account != null ? account.path("mobile").asText() : number);
	}

	/** An account's live record, for tests that change it (e.g. its "state" and "code"). */
	public static synchronized ObjectNode account(String fixedLine) {
		return sAccounts.get(fixedLine);
	}

	/** What the given method recorded (call summaries, call attempts, ...), oldest first. */
	public static synchronized List<JsonNode> recorded(String method) {
		return new ArrayList<JsonNode>(records(method));
	}

	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = "POST".equals(ex.getRequestMethod());
		byte[] body = readAll(ex.getRequestBody());
		String type = "application/json; charset=utf-8";
		String out;
		int status = 200;
		synchronized (Backend.class) {
			if (post && path.equals("/osprey")) {
				out = sData.path("osprey").toString();
			} else if (post && path.equals("/api")) {
				out = rpc(body);
			} else if (path.equals("/tcs")) {
				type = "text/html; charset=utf-8";
				out = "<html><body>" + localized(sData.path("terms").path("texts"), "en").asText() + "</body></html>";
			} else if (sData.path("pages").has(page(path))) {
				type = "text/html; charset=utf-8";
				out = sData.path("pages").path(page(path)).asText();
			} else {
				status = 404;
				out = "not found";
			}
		}
		byte[] bytes = out.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/** The page a path names; the app appends the referrer straight to the invite link (/invite345678-1). */
	private static String page(String path) {
		return path.startsWith("/invite") ? "invite" : path.substring(1);
	}

	private static String rpc(byte[] body) throws IOException {
		JsonNode request = JSON.readTree(body);
		ObjectNode reply = JSON.createObjectNode();
		reply.set("id", request.path("id"));
		try {
			reply.set("result", call(request.path("method").asText(), request.path("params")));
			reply.putNull("error");
		} catch (Fault f) {
			reply.putNull("result");
			reply.putObject("error").put("code", f.code).put("message", f.getMessage());
		} catch (RuntimeException e) {
			reply.putNull("result");
			reply.putObject("error").put("code", -32602).put("message", "ERROR_INVALID_PARAMETERS " + e);
		}
		return reply.toString();
	}

	private static JsonNode call(String m, JsonNode p) {
		ObjectNode a = OPEN.contains(m) ? null : auth(p);
		switch (m) {
		case "whl.requestCredentials":
			if (!sAccounts.containsKey(s(p, 0))) throw fail("ERROR_WRONG_FIXED_CLI");
			return text(issue(s(p, 0), s(p, 1)));
		case "whl.requestUsernameAndPasswordWithLogin": {
			ObjectNode login = sAccounts.get(s(p, 0));
			if (login == null) throw fail("ERROR_UNK_USER");
			if (!login.path("mobile").asText().equals(s(p, 1))) throw fail("ERROR_CREDENTIALS");
			return text(issue(s(p, 0), s(p, 2)));
		}
		case "whl.requestUsernameAndPasswordWithExternalId":
			for (ObjectNode b : sAccounts.values()) {
				if (b.path("externalIds").path(s(p, 2)).asText().equals(s(p, 3))) {
					return text(issue(b.path("fixed").asText(), sCredentials.get(s(p, 0))[2]));
				}
			}
			throw fail("ERROR_UNK_USER");
		case "whl.createEnduser": {
			if (s(p, 0) == null || !s(p, 0).contains("@") || !isNumber(s(p, 1))) throw fail("ERROR_INVALID_PARAMETERS");
			for (ObjectNode b : sAccounts.values()) {
				if (b.path("email").asText().equalsIgnoreCase(s(p, 0))) throw fail("ERROR_EMAIL_EXISTS");
				if (b.path("mobile").asText().equals(s(p, 1))) throw fail("ERROR_PHONE_EXISTS");
			}
			int id = 0;
			for (ObjectNode b : sAccounts.values()) id = Math.max(id, b.path("enduserId").asInt());
			ObjectNode b = JSON.createObjectNode().put("fixed", s(p, 1)).put("mobile", s(p, 1)).put("email", s(p, 0))
					.put("firstName", s(p, 2)).put("lastName", s(p, 3)).put("enduserId", id + 1).put("state", "ACTIVE")
					.put("code", "").put("maxDevices", 1);
			sAccounts.put(s(p, 1), b);
			return text(issue(s(p, 1), ""));
		}
		case "whl.getSpecialNumbers":
			return text(sData.path("specialNumbers").has(s(p, 0)) ? sData.path("specialNumbers").get(s(p, 0)) : JSON.createArrayNode());
		case "whl.getOrganizationUrls":
		case "whl.getPartnersAPIEndpoint": {
			JsonNode node = sData.path(m.equals("whl.getOrganizationUrls") ? "organizationUrls" : "partnersApi").path(s(p, 0));
			if (node.isMissingNode()) throw fail("ERROR_INVALID_PARAMETERS");
			return text(m.equals("whl.getOrganizationUrls") ? localized(node, s(p, 1)) : node);
		}
		case "whl.getFaq": {
			JsonNode faq = sData.path("faq");
			ObjectNode r = JSON.createObjectNode().put("timestamp", faq.path("timestamp").asLong());
			r.set("faq", p.get(4).asLong() >= faq.path("timestamp").asLong() ? null : localized(faq.path("items"), s(p, 3)));
			return text(r);
		}
		case "whl.getRatingReasons": {
			JsonNode reasons = sData.path("ratingReasons");
			ObjectNode r = JSON.createObjectNode().put("timestamp", reasons.path("timestamp").asLong());
			r.set("reasons", localized(reasons.path("reasons"), s(p, 1)));
			return text(r);
		}
		case "whl.getCurrentTerms": {
			JsonNode terms = sData.path("terms");
			long last = s(p, 2) != null && s(p, 2).matches("\\d+") ? Long.parseLong(s(p, 2)) : 0;
			ObjectNode r = JSON.createObjectNode().put("timestamp", terms.path("timestamp").asLong());
			r.set("terms", last >= terms.path("timestamp").asLong() ? null : localized(terms.path("texts"), s(p, 1)));
			return text(r);
		}
		case "tgp.acceptTerms": {
			boolean current = p.get(2).asLong() == sData.path("terms").path("timestamp").asLong();
			if (current) a.put("acceptedTerms", p.get(2).asLong());
			return BooleanNode.valueOf(current);
		}
		case "whl.getSpearServers":
		case "whl.getSonarServers":
		case "whl.getKeyholeServers":
			return text(sData.path("serverLists").path(m.substring(7, m.length() - 7).toLowerCase()));
		case "tgp.getStatus":
			return text(JSON.createObjectNode().put("state", a.path("state").asText()).put("code", a.path("code").asText()));
		case "whl.getAuthorizationResponseDecision":
			return authorize(a, s(p, 2));
		case "tgp.requestVerificationSms":
			if (a.path("verified").asBoolean()) throw fail("ERROR_IDENTITY_ALREADY_VERIFIED");
			sendCode(a.path("mobile").asText());
			return BooleanNode.TRUE;
		case "tgp.isNumberVerified":
			return BooleanNode.valueOf(a.path("verified").asBoolean());
		case "tgp.verifyNumber":
			if (!isNumber(s(p, 2))) throw fail("ERROR_INVALID_PARAMETERS");
			a.put("mobile", s(p, 2)).put("verified", false);
			return BooleanNode.TRUE;
		case "whl.verifyCode":
			checkCode(a.path("mobile").asText(), s(p, 2), "ERROR_NOT_FOUND", "ERROR_NOT_FOUND");
			a.put("verified", true);
			return BooleanNode.TRUE;
		case "tgp.requestVerificationSmsForIdentity":
		case "tgp.requestVerificationForIdentity":
			if (identity(a, s(p, 3)).path("verified").asBoolean()) throw fail("ERROR_IDENTITY_ALREADY_VERIFIED");
			sendCode(s(p, 3));
			return BooleanNode.TRUE;
		case "tgp.addIdentity": {
			if (!isNumber(s(p, 3))) throw fail("ERROR_WRONG_FIXED_CLI");
			for (ObjectNode b : sAccounts.values()) {
				for (JsonNode id : b.path("identities")) {
					if (!id.path("value").asText().equals(s(p, 3))) continue;
					throw fail(b == a && id.path("verified").asBoolean() ? "ERROR_IDENTITY_ALREADY_VERIFIED" : "ERROR_IDENTITY_EXISTS");
				}
			}
			a.withArray("identities").addObject().put("type", s(p, 2)).put("value", s(p, 3)).put("callable", false).put("verified", false);
			sendCode(s(p, 3));
			return BooleanNode.TRUE;
		}
		case "tgp.verifyIdentityWithCode": {
			ObjectNode id = identity(a, s(p, 3));
			if (id.path("verified").asBoolean()) throw fail("ERROR_IDENTITY_ALREADY_VERIFIED");
			checkCode(s(p, 3), s(p, 4), "ERROR_IDENTITY_NOT_FOUND", "ERROR_IDENTITY_VERIFICATION_EXPIRED");
			id.put("verified", true).put("callable", true);
			return BooleanNode.TRUE;
		}
		case "tgp.addIdentityToCallables":
		case "tgp.removeIdentityFromCallables": {
			ObjectNode id = identity(a, s(p, 3));
			boolean add = m.equals("tgp.addIdentityToCallables");
			if (add && !id.path("verified").asBoolean()) return BooleanNode.FALSE;
			id.put("callable", add);
			return BooleanNode.TRUE;
		}
		case "tgp.changeMyCallingIdentity": {
			ObjectNode id = identity(a, s(p, 3));
			if (!id.path("callable").asBoolean() || !id.path("verified").asBoolean()) throw fail("ERROR_INVALID_PARAMETERS");
			a.putArray("current").add(s(p, 2)).add(s(p, 3));
			return BooleanNode.TRUE;
		}
		case "tgp.myIdentities": {
			ObjectNode r = JSON.createObjectNode();
			ArrayNode all = r.putArray("possible_call_withs");
			for (JsonNode id : a.path("identities")) {
				all.addArray().add(id.path("type").asText()).add(id.path("value").asText()).add(id.path("callable").asBoolean())
						.add(id.path("verified").asBoolean());
			}
			r.set("current_call_with", a.has("current") ? a.get("current")
					: JSON.createArrayNode().add("TEL").add(a.path("mobile").asText()));
			return text(r);
		}
		case "whl.getUserPlans": {
			ArrayNode plans = JSON.createArrayNode();
			for (JsonNode name : a.path("plans")) plans.add(localized(sData.path("plans").path(name.asText()), s(p, 2)));
			return text(plans);
		}
		case "whl.getHandoverNumbers":
			return text(sData.path("handoverNumbers"));
		case "whl.getAuthorizedDestinations":
			return text(a.has("destinations") ? a.get("destinations") : sData.path("destinations"));
		case "whl.findMyFriendsEx": {
			ObjectNode r = JSON.createObjectNode();
			for (JsonNode entry : p.get(2)) {
				for (ObjectNode b : sAccounts.values()) {
					if (b != a && "TEL".equals(entry.path(0).asText()) && b.path("mobile").asText().equals(entry.path(1).asText())) {
						r.withArray("enduser_" + b.path("enduserId").asInt()).add(entry);
					}
				}
			}
			return r;
		}
		case "whl.getEnduserData":
			for (ObjectNode b : sAccounts.values()) {
				if (b.path("enduserId").asLong() == p.get(2).asLong()) {
					ObjectNode r = JSON.createObjectNode();
					r.putArray("numbers").add(b.path("mobile").asText().replace("+", ""));
					return text(r);
				}
			}
			throw fail("ERROR_UNK_USER");
		case "whl.requestEndUserId":
			return LongNode.valueOf(a.path("enduserId").asLong());
		case "whl.reportClientVersionEx":
			record(m, a, p, "platform appVersion manufacturer model osVersion language");
			return TextNode.valueOf("ok");
		case "whl.notifyDialedNumber":
			record(m, a, p, "number");
			return BooleanNode.TRUE;
		case "tgp.supportWizardSummary":
			record(m, a, p, WIZARD);
			return BooleanNode.TRUE;
		case "tgp.callSummary":
			return IntNode.valueOf(record(m, a, p, SUMMARY));
		case "tgp.callSummaryEx":
			return IntNode.valueOf(record(m, a, p, SUMMARY_EX));
		case "tgp.updateCallSummary":
		case "tgp.updateLastCallDetails": {
			ObjectNode found = null;
			for (String kind : new String[] { "tgp.callSummary", "tgp.callSummaryEx" }) {
				for (JsonNode r : records(kind)) {
					if (r.path("user").equals(a.path("fixed")) && (m.equals("tgp.updateLastCallDetails")
							|| r.path("id").asInt() == p.get(2).asInt()) && (found == null || r.path("id").asInt() > found.path("id").asInt())) {
						found = (ObjectNode) r;
					}
				}
			}
			if (found == null) return BooleanNode.FALSE;
			if (m.equals("tgp.updateCallSummary")) {
				found.setAll((ObjectNode) p.get(3));
			} else {
				found.put("quality_rating", p.get(2).asInt()).put("comment", s(p, 3));
			}
			return BooleanNode.TRUE;
		}
		case "tgp.addCallAttempt":
			if (!s(p, 3).matches("GSM_NO_WIFI|GSM_HAS_WIFI|WIFI")) throw fail("ERROR_INVALID_PARAMETERS");
			record(m, a, p, "timestamp reason");
			return BooleanNode.TRUE;
		case "whl.getCreditDuration":
			return LongNode.valueOf(a.path("creditSeconds").asLong());
		case "whl.getDetailedCredit":
			return text(JSON.createObjectNode().put("expiration_date", a.path("creditSeconds").asLong())
					.put("money_left", a.path("moneyLeft").asText()));
		case "whl.getAccountLimits":
			return text(a.has("limits") ? a.get("limits") : JSON.createArrayNode());
		case "tgp.updateSubscriberPreferences":
		case "tgp.updateEnduserPreferences":
			a.with(m.contains("Subscriber") ? "subscriberPreferences" : "enduserPreferences").put("privacybit", p.get(2).asBoolean());
			return BooleanNode.TRUE;
		case "tgp.getSubscriberPreferences":
		case "tgp.getEnduserPreferences":
			return text(JSON.createObjectNode().put("privacybit",
					a.path(m.contains("Subscriber") ? "subscriberPreferences" : "enduserPreferences").path("privacybit").asBoolean()));
		default:
			throw new Fault(-32601, "Method not found: " + m);
		}
	}

	private static ObjectNode auth(JsonNode p) {
		String[] c = sCredentials.get(s(p, 0));
		if (c == null || !md5(s(p, 0) + ":realm.example:" + c[1]).equals(s(p, 1)) || !sAccounts.containsKey(c[0])) {
			throw fail("ERROR_CREDENTIALS");
		}
		return sAccounts.get(c[0]);
	}

	/** New credentials for an account on a device; earlier ones of that device stop working. */
	private static ObjectNode issue(String fixed, String uid) {
		String device = String.valueOf(uid);
		Set<String> devices = new HashSet<String>();
		for (Iterator<String[]> it = sCredentials.values().iterator(); it.hasNext();) {
			String[] c = it.next();
			if (!c[0].equals(fixed)) continue;
			if (c[2].equals(device)) it.remove();
			else devices.add(c[2]);
		}
		if (devices.size() >= sAccounts.get(fixed).path("maxDevices").asInt(1)) throw fail("ERROR_MAX_DEVICES");
		String username = "u" + fixed.replace("+", "") + "-" + (++sNextId);
		String password = new BigInteger(64, RANDOM).toString(36);
		sCredentials.put(username, new String[] { fixed, password, device });
		return JSON.createObjectNode().put("username", username).put("password", password);
	}

	private static JsonNode authorize(ObjectNode a, String number) {
		String n = number.replaceAll("[^+0-9]", "").replaceFirst("^00", "+");
		String refusal = sData.path("statusRefusals").path(a.path("code").asText()).textValue();
		if (refusal == null && a.path("plans").size() == 0) refusal = "NO_ACTIVE_PLAN";
		if (refusal == null && a.path("creditSeconds").asLong() <= 0) refusal = "NO_MORE_MINUTES";
		if (refusal == null) {
			for (JsonNode rule : sData.path("callRules")) {
				if (n.matches(rule.path("match").asText())) {
					refusal = rule.path("refuse").textValue();
					break;
				}
			}
		}
		if (refusal != null) throw fail("ERROR_" + refusal);
		return TextNode.valueOf("ALLOWED");
	}

	private static ObjectNode identity(ObjectNode a, String number) {
		if (!isNumber(number)) throw fail("ERROR_WRONG_FIXED_CLI");
		for (JsonNode id : a.path("identities")) {
			if (id.path("value").asText().equals(number)) return (ObjectNode) id;
		}
		throw fail("ERROR_IDENTITY_NOT_FOUND");
	}

	private static void sendCode(String number) {
		// No SMS goes out here: the code is only kept, in sCodes for checkCode and in sSms for
		// lastSmsCode to give to tests, where a real gateway texts it to the number.
		Code c = new Code();
		c.value = String.format("%04d", RANDOM.nextInt(10000));
		c.expires = System.currentTimeMillis() + sData.path("sms").path("validSeconds").asLong() * 1000;
		sCodes.put(number, c);
		sSms.put(number, c.value);
	}

	private static void checkCode(String number, String code, String none, String expired) {
		Code c = sCodes.get(number);
		int max = sData.path("sms").path("maxAttempts").asInt();
		if (c == null) throw fail(none);
		if (c.attempts >= max) throw fail("ERROR_MAX_ATTEMPTS");
		if (System.currentTimeMillis() > c.expires) throw fail(expired);
		if (!c.value.equals(code)) {
			c.attempts++;
			throw fail(c.attempts >= max ? "ERROR_MAX_ATTEMPTS" : "ERROR_WRONG_CODE");
		}
		sCodes.remove(number);
	}

	/** Keeps the params after username and passHash under the given names; returns the record's id. */
	private static int record(String method, ObjectNode a, JsonNode p, String names) {
		String[] keys = names.split(" ");
		if (p.size() != keys.length + 2) throw fail("ERROR_INVALID_PARAMETERS");
		ObjectNode r = JSON.createObjectNode().put("id", ++sNextId);
		r.set("user", a.path("fixed"));
		for (int i = 0; i < keys.length; i++) r.set(keys[i], p.get(i + 2));
		records(method).add(r);
		return sNextId;
	}

	private static List<JsonNode> records(String method) {
		if (!sRecords.containsKey(method)) sRecords.put(method, new ArrayList<JsonNode>());
		return sRecords.get(method);
	}

	private static JsonNode localized(JsonNode node, String locale) {
		return node.has(locale) ? node.get(locale) : node.path("en");
	}

	private static boolean isNumber(String s) {
		return s != null && s.matches("\\+?[0-9]{6,15}");
	}

	private static String s(JsonNode p, int i) {
		JsonNode v = p.path(i);
		return v.isNull() || v.isMissingNode() ? null : v.asText();
	}

	private static TextNode text(JsonNode node) {
		return TextNode.valueOf(node.toString());
	}

	private static Fault fail(String code) {
		return new Fault(-32000, code);
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}

/*
 * Fetches FAQ content from the JSON-RPC server and maps the JSON reply to a Faq. The five-argument
 * getFaq makes the call and signals an empty faq field with FaqUpToDateException. The
 * four-argument form calls it with timestamp 0 and treats that signal as unexpected.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.Faq;
import be.mt.corelib.remote.api.FaqApi;
import be.mt.corelib.remote.exception.FaqUpToDateException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class FaqRPC extends BaseRpcCaller implements FaqApi {

	public FaqRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public Faq getFaq(String flavor, String clientPlatform, String clientVersion, String locale) throws IOException {

		Faq faq = null;

		try {
			// With timestamp 0 an up-to-date reply is not expected, so it goes to the generic
			// handler; faq stays null if that handler returns.
			faq = getFaq(flavor, clientPlatform, clientVersion, locale, 0);
		} catch (FaqUpToDateException e) {
			RemoteHelper.handleUnexpectedException("whl.getFaq", e);
		}

		return faq;
	}

	@Override
	public Faq getFaq(String flavor, String clientPlatform, String clientVersion, String locale, long timestamp) throws FaqUpToDateException, IOException {

		try {
			Object[] params = {
					flavor,
					clientPlatform,
					clientVersion,
					locale,
					timestamp
			};

			String faqString = mClient.callString("whl.getFaq", params);

			Faq result = JacksonUtils.toObject(faqString, Faq.class);

			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.getFaq");
			}

			// No FAQ content means the client's copy is current
			if (result.faq == null) {
				throw new FaqUpToDateException();
			}

			return result;

		} catch (JSONRPCException e) {
			// Only the I/O check applies here; no credentials are sent, so credential errors are
			// not mapped.
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getFaq", e);
			throw new RuntimeException(e);
		}
	}
}

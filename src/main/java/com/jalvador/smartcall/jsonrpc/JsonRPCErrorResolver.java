/*
 * Turns JSON-RPC error messages into localized text, handling one app-specific code itself and
 * passing every other code to the library resolver.
 */
package com.jalvador.smartcall.jsonrpc;

import android.content.Context;

import com.jalvador.smartcall.R;

public class JsonRPCErrorResolver extends be.mt.corelib.jsonrpc.JsonRPCErrorResolver {

	public JsonRPCErrorResolver(Context context) {
		super(context);
	}
	
	@Override
	public String translateErrorMessage(String inputMessage) {
		if (inputMessage == null) return context.getString(R.string.error_unknown);
		String message = parseErrorMessage(inputMessage);
		
		// Only the exact code ERROR_WRONG_FIXED_CLI gets the app's own string. Anything else is
		// passed to the parent, with false as the second argument.
		return "ERROR_WRONG_FIXED_CLI".equals(message) ? context.getString(R.string.error_wrong_fixed_cli) : super.translateErrorMessage(message, false);
	}
	
	public String getErrorCode(String inputMessage) {
		// A null message yields the localized unknown-error text instead of a parsed code.
		if (inputMessage == null) return context.getString(R.string.error_unknown);
		return parseErrorMessage(inputMessage);
	}

}

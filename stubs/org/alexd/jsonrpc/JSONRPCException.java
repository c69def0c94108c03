// Stand-in for org.alexd.jsonrpc.JSONRPCException of the alexd Android JSON-RPC client library (no registry serves it).
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

	/** A server error: the message is the JSON-RPC "error" value as text, and there is no cause. */
	public JSONRPCException(Object error) {
		super(error.toString());
	}

	/** A transport or reply failure; an IOException cause means the server could not be used. */
	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * The callback interface MessageManager notifies: platform messages arrive as subject and text,
 * and user messages also carry the sender.
 */
package be.mt.corelib.messaging;

/**
 * Receives the chat messages MessageManager gets.
 */
public interface MessageListener {

	/**
	 * A message from the platform itself, e.g. subject "wakeup" for an incoming call.
	 */
	void onSystemReceived(String subject, String message);

	void onMessageReceived(String from, String subject, String message);
}

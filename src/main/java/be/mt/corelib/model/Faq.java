/*
 * A Jackson model of a FAQ reply: the server timestamp and the titled groups of entries.
 */
package be.mt.corelib.model;

import java.util.List;

public class Faq extends JacksonModel {

	/**
	 * Server time of this content, to send back on the next request.
	 */
	public long timestamp;
	/**
	 * null when the copy asked about is still current.
	 */
	public List<FaqItem> faq;
}

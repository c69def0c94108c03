package be.mt.cherry.servers;

/**
 * Keeps the lists of SIP, sonar and keyhole servers.
 */
public interface ServerManager {

	/**
	 * Fetches the server lists from the API into the database.
	 */
	void updateServerList();
}

/*
 * Keeps an XMPP chat session open for the device and passes incoming chat messages on to the
 * registered listeners. When provisioning finishes, setEnabled(true) starts a dedicated handler
 * thread and posts a connect task. That task takes the first server from KeyholeHelper, opens a
 * connection that requires TLS, installs the roster, connection and packet listeners, logs in with
 * the Keyhole token and announces the device as available. A failed attempt reposts the task after
 * ten seconds, and a connection closed on error reposts it at once. setEnabled(false) drops
 * pending tasks, quits the thread and disconnects.
 */
package be.mt.corelib.messaging;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.KeyholeToken;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.proxy.ProxyInfo;

public class MessageManager implements Provisionable, Syncable {

	private static final String XMPP_SERVICE_NAME = "chat.example";
	private static final int XMPP_PORT = 5222;

	/** Messages from this user are delivered as system messages. */
	private static final String SYSTEM_USER = "system@chat.example";

	private final AuthManager mAuthManager;
	private final KeyholeHelper mKeyholeHelper;
	private final Context mContext;

	/**
	 * Volatile because the connect task reads it on the handler thread without the lock, while
	 * setEnabled writes it under the lock.
	 */
	private volatile boolean mEnabled = false;
	/**
	 * Replaced on every connect attempt and null before the first. sendMessage, getPresence and
	 * the roster add and remove methods dereference it directly, so they assume connect has
	 * already created it.
	 */
	private XMPPConnection mConnection;

	/**
	 * Copy-on-write lets the packet listener iterate on the connection's thread while listeners
	 * are added or removed from other threads.
	 */
	private final List<MessageListener> mListeners = new CopyOnWriteArrayList<MessageListener>();

	public MessageManager(AuthManager authManager, Context context, RemoteApiProvider remote) {
		mAuthManager = authManager;
		mContext = context;
		mKeyholeHelper = new KeyholeHelper(context, remote);
	}

	public synchronized boolean getEnabled() {
		return mEnabled;
	}

	/**
	 * Only a real change triggers start or stop, so a repeated setEnabled(true) does not create a
	 * second thread. Being synchronized keeps start and stop from interleaving.
	 */
	public synchronized void setEnabled(boolean value) {
		if (mEnabled != value) {
			mEnabled = value;
			if (mEnabled) {
				this.start();
			} else {
				this.stop();
			}
		}
	}

	public void addMessageListener(MessageListener listener) {
		mListeners.add(listener);
	}

	public void removeMessageListener(MessageListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Returns null while no connection exists or the roster is unavailable, rather than an empty
	 * collection.
	 */
	public Collection<RosterEntry> getRosterEntries() {
		if (mConnection == null || mConnection.getRoster() == null) {
			return null;
		}
		return mConnection.getRoster().getEntries();
	}

	/**
	 * Holds only the addresses from the latest entriesAdded callback. Each callback replaces it
	 * instead of merging, and entriesDeleted leaves it unchanged.
	 */
	private Collection<String> mEntries;

	/**
	 * Returns an empty array before any entriesAdded callback; otherwise returns a snapshot array
	 * sized to the stored collection.
	 */
	public String[] getRosterEntriesStrings() {
		if (mEntries == null) {
			return new String[] {};
		}
		String[] array = new String[mEntries.size()];
		array = mEntries.toArray(array);
		return array;
	}

	public Presence getPresence(String username) {
		return mConnection.getRoster().getPresence(username);
	}

	public void sendMessage(String to, String topic, String message) {

		String recipient = to + "@chat.example";
		Message msg = new Message(recipient, Message.Type.chat);
		msg.setSubject(topic);
		msg.setBody(message);

		mConnection.sendPacket(msg);
	}

	/**
	 * The user name serves as both the address and the display name, and the entry is placed in no
	 * groups.
	 */
	public void addRosterEntry(String username) throws XMPPException {
		mConnection.getRoster().createEntry(username, username, null);
	}
	
	public void removeRosterEntry(RosterEntry entry) throws XMPPException {
		mConnection.getRoster().removeEntry(entry);
	}

	/** Connects while enabled and retries after 10 seconds on failure. */
	private Runnable mConnectTask = new Runnable() {

		@Override
		public void run() {
			// This check lets a task that was queued before a disable exit without connecting.
			if (mEnabled) {
				try {
					connect();
					// Disabled while connecting: stop may have disconnected an earlier connection.
					if (!mEnabled) {
						mConnection.disconnect();
					}
				} catch (IOException e) {
					// The retry is posted to the same handler, so the loop ends when stop removes
					// the callbacks or quits the thread.
					mHandler.postDelayed(mConnectTask, 10000L);
				}
			}
		}
	};

	private RosterListener mRosterListener = new RosterListener() {

		@Override
		public void entriesAdded(Collection<String> addresses) {
			DebugLog.i(DebugLog.LogCategory.PRESENCING, "Presence entriesAdded: " + addresses);
			mEntries = addresses;
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			DebugLog.i(DebugLog.LogCategory.PRESENCING, "Presence entriesDeleted: " + addresses);
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			DebugLog.i(DebugLog.LogCategory.PRESENCING, "Presence entriesUpdated: " + addresses);
		}

		@Override
		public void presenceChanged(Presence presence) {
			DebugLog.i(DebugLog.LogCategory.PRESENCING, "Presence changed: " + presence.getFrom() + " " + presence);
		}
	};

	private Handler mHandler;
	private HandlerThread mThread;
	private ConnectionListener mConnectionListener = new ConnectionListener() {

		@Override
		public void connectionClosed() {
			DebugLog.i(DebugLog.LogCategory.XMPP, "ConnectionListener.connectionClosed");
		}

		@Override
		public void connectionClosedOnError(Exception arg0) {
			DebugLog.i(DebugLog.LogCategory.XMPP, "ConnectionListener.connectionClosedOnError");
			// Automatic reconnection is off in the configuration, so this is the path that
			// rebuilds the connection after an error, on the handler thread.
			mHandler.post(mConnectTask);
		}

		@Override
		public void reconnectingIn(int arg0) {
			DebugLog.i(DebugLog.LogCategory.XMPP, "ConnectionListener.reconnectingIn");
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			DebugLog.i(DebugLog.LogCategory.XMPP, "ConnectionListener.reconnectionFailed");
		}

		@Override
		public void reconnectionSuccessful() {
			DebugLog.i(DebugLog.LogCategory.XMPP, "ConnectionListener.reconnectionSuccessful");
		}
	};

	/**
	 * A fresh HandlerThread is created on each start because stop quits the previous one, and a
	 * thread cannot be started twice.
	 */
	private void start() {
		mThread = new HandlerThread("Presencing_connection");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mHandler.post(mConnectTask);
	}

	private void stop() {
		// Pending tasks are removed first so a queued retry cannot run. A task that is already
		// running sees mEnabled false and disconnects its own connection.
		mHandler.removeCallbacks(mConnectTask);
		mThread.quit();
		if (mConnection != null) {
			mConnection.disconnect();
		}
	}

	/**
	 * Only the host varies, taken from the Keyhole list. Security is required, SASL is on, and
	 * compression and automatic reconnection are off, which leaves reconnecting to mConnectTask.
	 */
	private ConnectionConfiguration getConfiguration() throws IOException {
		final String xmppServiceName = XMPP_SERVICE_NAME;
		final String xmppHost = getKeyHoleServer();
		final int xmppPort = XMPP_PORT;

		ProxyInfo info = ProxyInfo.forDefaultProxy();

		ConnectionConfiguration connectionConfiguration  = new ConnectionConfiguration(xmppHost, xmppPort,
				xmppServiceName, info);

		connectionConfiguration.setCompressionEnabled(false);
        connectionConfiguration.setSASLAuthenticationEnabled(true);
        connectionConfiguration.setReconnectionAllowed(false);
        connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        connectionConfiguration.setSocketFactory( SocketFactory.getDefault());
		connectionConfiguration.setReconnectionAllowed(false);

		return connectionConfiguration;
	}

	private String getKeyHoleServer() throws IOException {
		List<String> servers = mKeyholeHelper.getServers();
		// An empty server list becomes an IOException, so the connect task schedules a retry
		// instead of failing for good.
		if (servers.isEmpty()) {
			throw new IOException();
		}
		return servers.get(0);
	}

	private void connect() throws IOException {
		try {
			DebugLog.i(DebugLog.LogCategory.PRESENCING, "Connecting...");
			// The token is fetched before the connection is built, so an AuthException leaves
			// mConnection untouched.
			KeyholeToken token = mAuthManager.getAuthToken(KeyholeToken.class);

			mConnection = new XMPPConnection( getConfiguration() );
			mConnection.connect();

			// The listener is added after the connect succeeds, so only a close on error of an
			// established connection triggers a reconnect.
			mConnection.addConnectionListener(mConnectionListener);

			Roster roster = mConnection.getRoster();
			// With accept_all, subscription requests from other users are accepted without asking.
			roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
			roster.addRosterListener(mRosterListener);

            // Each chat message goes to every listener. Messages from SYSTEM_USER go to
            // onSystemReceived without the sender; all others go to onMessageReceived with it.
            mConnection.addPacketListener( new PacketListener() {
                @Override
                public void processPacket(Packet p) {
                    Message msg = (Message)p;
                    String from = msg.getFrom();
                    boolean isSystemMessage = SYSTEM_USER.equals(from);
                    String subject = msg.getSubject();
                    String body = msg.getBody();
                    for ( MessageListener listener : mListeners) {
                        if (isSystemMessage) {
                            listener.onSystemReceived(subject,body);
                        }
                        else {
                            listener.onMessageReceived(from, subject, body);
                        }
                    }
                }
            }, new PacketTypeFilter(Message.class)    );

			// A Packet type filter matches every packet. This listener only logs and does not
			// notify any listener.
			PacketFilter packetFilter = new PacketTypeFilter(Packet.class);

			mConnection.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					if (!(packet instanceof org.jivesoftware.smack.packet.Message)) {
						String from = packet.getFrom();
						DebugLog.i(DebugLog.LogCategory.PRESENCING,
								"-------Unknown packet received from " + from + ":\n " + packet.toXML());
						return;
					}

					org.jivesoftware.smack.packet.Message msg =
							(org.jivesoftware.smack.packet.Message) packet;
					DebugLog.i(DebugLog.LogCategory.PRESENCING,
							"---------Message received: " +
									msg.getSubject() +
									", '" +
									msg.getBody() +
									"' from " +
									msg.getFrom());
				}
			}, packetFilter);

			// Login comes after listener registration so that packets arriving right after login
			// are not missed.
			mConnection.login(token.getUsername(), token.getPassword(), token.getResource());

			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus("I\u2019m available");
			mConnection.sendPacket(presence);

			DebugLog.i(DebugLog.LogCategory.PRESENCING, "Connection OK!");
		} catch (XMPPException e) {
			// The half-open connection is disconnected and the error is turned into an
			// IOException, which makes the connect task schedule a retry.
			e.printStackTrace();
			mConnection.disconnect();
			throw new IOException();
		} catch (AuthException e) {
			// Invalidating the Keyhole token makes the next attempt obtain a new one rather than
			// reuse a rejected one.
			mAuthManager.invalidateAuthToken(KeyholeToken.class);
			throw new IOException();
		}
	}

	@Override
	public void onProvisioning(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
		try {
			// An auth failure while refreshing the server list becomes a ProvisioningException
			// that carries the auth manager's intent.
			mKeyholeHelper.refreshServers(mAuthManager);
		} catch (AuthException e) {
			throw new ProvisioningException(mAuthManager.getIntent());
		}
	}

	@Override
	public void onProvisioned(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
		// Safe to call repeatedly, because setEnabled does nothing when the value is unchanged.
		setEnabled(true);
	}

	@Override
	public void onReset(ProvisioningManager provisioningManager) {
	}

	@Override
	public void sync(AuthManager authManager) throws AuthException, IOException {
		mKeyholeHelper.sync(authManager);
	}

}

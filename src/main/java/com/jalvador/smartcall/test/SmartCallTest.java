/*
 * Checks service availability in two stages: it pings every stored SonarServer and fails unless at
 * least one answers fast enough, then attempts a SIP registration. A failing stage stores a
 * user-facing string in mMessage and throws DoctorException. As a result, getMessage explains the
 * failure afterwards and returns null after a pass.
 */
package com.jalvador.smartcall.test;

import be.mt.cherry.servers.ServerPingChecker;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.doctor.tests.SimpleTest;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.util.SipTestUtils;

import com.jalvador.smartcall.R;

import java.util.ArrayList;

/**
 * Implements test
 * for test on smart call service availability
 */
public class SmartCallTest extends SimpleTest {

    private String mMessage;

    /**
     * Returns test title
     *
     * @return Test title
     */
    @Override
    public String getTitle() {
        return getActivity().getString(R.string.task_smartcall_service);
    }

    @Override
    protected void doRunTest() throws DoctorException {
        // Cleared first so that a pass after an earlier failure reports no stale message.
        mMessage = null;
        ServerPingChecker pingChecker = new ServerPingChecker(getActivity());
        DatabaseAccess<SonarServer> sonarServersDb = new DatabaseAccess<SonarServer>(getActivity(), SonarServer.class);
        ArrayList<SonarServer> sonarServers = (ArrayList<SonarServer>) sonarServersDb.getAll();
        boolean up = serversReachable(pingChecker, sonarServers);
        if (!up) {
            mMessage = getActivity().getString(R.string.result_try_again);
            throw new DoctorException();
        }
        // Reached only when a server answered, so a registration timeout is not reported while the
        // servers themselves are down.
        SipTestUtils sipTestUtils = new SipTestUtils();
        boolean worked = sipTestUtils.sipRegistrationWorks(getActivity());
        if (!worked) {
            mMessage = getActivity().getString(R.string.result_register_timeout);
            throw new DoctorException();
        }
    }

    private boolean serversReachable(ServerPingChecker serverPingChecker, ArrayList<? extends SipServer> sipServers) {
        // Keeps the lowest average. An empty list, or averages all at or above MAX_GOOD_PING,
        // leave it unchanged, and the check fails.
        int bestTime = ServerPingChecker.MAX_GOOD_PING;
        for (SipServer s : sipServers) {
            int avgTime = serverPingChecker.testServer(s.url, 7);
            if (avgTime < bestTime) bestTime = avgTime;
        }
        return bestTime < ServerPingChecker.MAX_GOOD_PING;
    }

    /**
     * Returns message that explains test result
     *
     * @return String representing test result message
     */
    @Override
    public String getMessage() {
        return mMessage;
    }
}

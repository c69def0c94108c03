/*
 * Declares three server-list lookups with the same arguments and failures, each returning a list
 * of strings. Rejected credentials surface as CredentialsException and transport problems as
 * IOException. The boolean is named only flag, and ServerListRPC forwards it unchanged as the last
 * call argument.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.List;

/**
 * The SIP (spear), TURN (sonar) and XMPP (keyhole) servers for an app version.
 */
public interface ServerListApi {

    List<String> getSpearServers(String username, String passHash, String appVersionNumber, boolean flag)
            throws CredentialsException, IOException;

    List<String> getSonarServers(String username, String passHash, String appVersionNumber, boolean flag)
            throws CredentialsException, IOException;

    List<String> getKeyholeServers(String username, String passHash, String appVersionNumber, boolean flag)
            throws CredentialsException, IOException;
}

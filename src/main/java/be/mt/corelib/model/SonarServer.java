/*
 * Sonar servers inherit SipServer's fields but get their own ORMLite table.
 */
package be.mt.corelib.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SonarServer extends SipServer {
}

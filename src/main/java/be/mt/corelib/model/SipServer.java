/*
 * A stored server URL with a priority, comparable so that sorted lists follow the priority.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SipServer implements Comparable<SipServer> {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String url;
	/**
	 * Lower sorts first.
	 */
	@DatabaseField
	public int priority;

	@Override
	public int compareTo(SipServer other) {
		// Compares explicitly instead of subtracting, so extreme priorities cannot overflow; for
		// example, 1 against 3 gives -1.
		return priority < other.priority ? -1 : (priority == other.priority ? 0 : 1);
	}
}

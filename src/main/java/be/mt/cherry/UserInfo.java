/*
 * Holds the result of a contact lookup by number: id, display name and number type.
 */
package be.mt.cherry;

/**
 * The phone contact that owns a number; id -1 when no contact has it.
 */
public class UserInfo {
	public long id = -1L;
	public String name;
	/** ContactsContract.CommonDataKinds.Phone TYPE_* of the matching number. */
	public int numberType;
}

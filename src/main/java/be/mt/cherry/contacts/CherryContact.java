/*
 * Pairs a service end user id with one phone number. The number starts as "", so it is not null
 * unless set to null.
 */
package be.mt.cherry.contacts;

/**
 * A phone number of an end user of the service.
 */
public class CherryContact {

	private long mEnduserId;
	private String mPhoneNumber = "";

	public void setEnduserId(long enduserId) {
		mEnduserId = enduserId;
	}

	public long getEnduserId() {
		return mEnduserId;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	/**
	 * "" when the contact has no phone number.
	 */
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}

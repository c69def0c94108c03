/*
 * The base class for provisioning preconditions: check() returns normally when the condition holds
 * and throws otherwise, and reset() clears what it has remembered.
 */
package be.mt.corelib.provisioning.check;

import be.mt.corelib.provisioning.ProvisioningException;

import java.io.IOException;

/**
 * A condition ProvisioningManager tests after every provisioning; check() throws with the intent of
 * the screen that fulfils it.
 */
public abstract class ProvisioningCheck {

	public abstract void check() throws ProvisioningException, IOException;

	/**
	 * Forgets the stored state, before new credentials are used.
	 */
	public abstract void reset();
}

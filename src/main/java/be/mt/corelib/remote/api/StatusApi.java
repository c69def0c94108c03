/*
 * Declares one authenticated status lookup: a rejected username or password hash surfaces as
 * CredentialsException, other failures as IOException.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.Status;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

/**
 * The account and device status.
 */
public interface StatusApi {

    Status getStatus(String username, String passHash, String flavour, String locale)
            throws CredentialsException, IOException;
}

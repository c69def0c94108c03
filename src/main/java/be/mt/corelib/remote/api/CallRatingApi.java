/*
 * Declares the one remote lookup of call rating reasons for a flavour and locale, with a timestamp
 * argument.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.RatingReasonStructure;

import java.io.IOException;

/**
 * The reasons a user can pick when rating a call.
 */
public interface CallRatingApi {

    RatingReasonStructure getRatingReasons(String flavour, String locale, long timestamp) throws IOException;
}

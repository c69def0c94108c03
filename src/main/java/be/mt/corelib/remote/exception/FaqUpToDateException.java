package be.mt.corelib.remote.exception;

/**
 * The client already has the current FAQ.
 */
public class FaqUpToDateException extends Exception {
}

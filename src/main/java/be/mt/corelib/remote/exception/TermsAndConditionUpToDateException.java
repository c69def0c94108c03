package be.mt.corelib.remote.exception;

/**
 * The client already has the current terms and conditions.
 */
public class TermsAndConditionUpToDateException extends Exception {
}

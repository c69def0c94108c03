package be.mt.corelib.auth.token;

/**
 * Base of the tokens an AuthManager hands out.
 */
public abstract class AuthToken {
}

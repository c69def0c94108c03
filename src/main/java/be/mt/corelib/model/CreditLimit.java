/*
 * A Jackson model for a credit-limit reply that declares no fields, so every key is skipped.
 */
package be.mt.corelib.model;

public class CreditLimit extends JacksonModel {
}

/*
 * A Jackson model for a partners reply with no fields of its own.
 */
package be.mt.corelib.model;

public class PartnersApi extends JacksonModel {
}

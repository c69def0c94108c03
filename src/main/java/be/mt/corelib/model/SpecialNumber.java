/*
 * A stored dialling rule made of a regex, its processing order and an action name, which getAction
 * maps to an enum value.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A number pattern and what to do when a dialled number matches it. Patterns are tried in
 * ascending process_order.
 */
@DatabaseTable
public class SpecialNumber extends JacksonModel {

	public enum ACTION {
		CALL, CALL_POPUP, REDIRECT, REDIRECT_POPUP, CANCEL_POPUP, UNRECOGNIZED
	}

	@DatabaseField(generatedId = true)
	int id;
	/**
	 * Must match the whole number.
	 */
	@DatabaseField
	public String number_regex;
	@DatabaseField
	public int process_order;
	/**
	 * The name of an ACTION.
	 */
	@DatabaseField
	public String action;

	/**
	 * UNRECOGNIZED for a missing or unknown action.
	 */
	public ACTION getAction() {
		for (ACTION a : ACTION.values()) {
			// The match is exact and case-sensitive: "call" gives UNRECOGNIZED and "CALL" gives
			// CALL.
			if (a.name().equals(action)) {
				return a;
			}
		}
		return ACTION.UNRECOGNIZED;
	}
}

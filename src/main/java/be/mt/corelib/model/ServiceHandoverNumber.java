/*
 * A Jackson model of a handover number with its mcc and weight.
 */
package be.mt.corelib.model;

public class ServiceHandoverNumber extends JacksonModel {

	public String mcc;
	public int weight;
	public String number;
}

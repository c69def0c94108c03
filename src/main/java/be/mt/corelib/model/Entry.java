/*
 * One FAQ question with its answer, read from JSON and stored by ORMLite.
 */
package be.mt.corelib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Entry extends JacksonModel {

	@DatabaseField(generatedId = true)
	int id;
	/**
	 * JSON never fills this field; the owning FaqItem must be set before saving so the row gets
	 * its foreign key.
	 */
	@JsonIgnore
	@DatabaseField(foreign = true)
	public FaqItem faqItem;
	@DatabaseField
	public String question;
	@DatabaseField
	public String answer;
}

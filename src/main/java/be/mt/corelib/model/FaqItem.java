/*
 * A FAQ group stored by ORMLite; its entries load eagerly with the item, found through the faqItem
 * foreign key in Entry, and are not stored in the item's own row.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * A titled group of FAQ entries.
 */
@DatabaseTable
public class FaqItem extends JacksonModel {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	public String title;
	/**
	 * Not stored with the item: each Entry is created with its faqItem set.
	 */
	@ForeignCollectionField(eager = true)
	public Collection<Entry> entries;
}

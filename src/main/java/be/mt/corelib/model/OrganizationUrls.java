/*
 * An ORMLite table and Jackson model that holds only its generated id.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class OrganizationUrls extends JacksonModel {

	@DatabaseField(generatedId = true)
	int id;
}

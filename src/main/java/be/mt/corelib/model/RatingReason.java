/*
 * A rating reason read from JSON, stored by ORMLite with the ratings array serialized into one
 * column, and passed between components as a Parcelable. The id is not parcelled, so a copy
 * rebuilt from a Parcel has id 0.
 */
package be.mt.corelib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A reason a user can give when rating a call.
 */
@DatabaseTable
public class RatingReason extends JacksonModel implements Parcelable {

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	public String reason_code;
	/**
	 * The ratings this reason is offered for.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public int[] ratings;
	@DatabaseField
	public String description;

	/**
	 * The no-argument constructor ORMLite and Jackson need to instantiate the class.
	 */
	public RatingReason() {
	}

	public RatingReason(String reasonCode, int[] ratings, String description) {
		this.reason_code = reasonCode;
		this.ratings = ratings;
		this.description = description;
	}

	public String getReasonCode() {
		return reason_code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(reason_code);
		// writeIntArray records the length, so a null array comes back as null from
		// createIntArray.
		dest.writeIntArray(ratings);
		dest.writeString(description);
	}

	public static final Parcelable.Creator<RatingReason> CREATOR = new Parcelable.Creator<RatingReason>() {

		@Override
		public RatingReason createFromParcel(Parcel source) {
			// Reads the fields in the order writeToParcel wrote them, code, ratings, description;
			// reordering either side mixes up the fields.
			return new RatingReason(source.readString(), source.createIntArray(), source.readString());
		}

		@Override
		public RatingReason[] newArray(int size) {
			return new RatingReason[size];
		}
	};
}

/*
 * An immutable Jackson result built through the annotated constructor from the "timestamp" and
 * "reasons" keys; other keys are skipped.
 */
package be.mt.corelib.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The rating reasons with the server time they date from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingReasonStructure {

	private final long mTimeStamp;
	private final List<RatingReason> mRatingReasons;

	@JsonCreator
	public RatingReasonStructure(@JsonProperty("timestamp") long timestamp,
			@JsonProperty("reasons") List<RatingReason> ratingReasons) {
		// A missing timestamp key arrives as 0, and a missing reasons key leaves the list null.
		mTimeStamp = timestamp;
		mRatingReasons = ratingReasons;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public List<RatingReason> getRatingReasons() {
		return mRatingReasons;
	}
}

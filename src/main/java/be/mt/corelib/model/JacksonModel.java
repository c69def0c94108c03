package be.mt.corelib.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Base of the models read from JSON-RPC replies: public fields are named like the JSON keys, and
 * keys without a field are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class JacksonModel implements Serializable {
}

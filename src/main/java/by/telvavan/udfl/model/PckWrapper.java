package by.telvavan.udfl.model;

import lombok.Data;

/**
 * <p>
 * This class is root for JSON schema. Helpful for Jackson parsing JSON.
 */
@Data
public class PckWrapper {
	/**
	 * Maps the top-level "pckagent" key of the document.
	 */
	private Pckagent pckagent;
}

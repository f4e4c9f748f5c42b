/*
 * Stand-in for the generated domain class of a docagent's "docagentinfo" element (the generated
 * domain library can't be had here): reads the person's fields from the element's JSON.
 */
package by.telvavan.ais.udfl.domain.generated.system;

import com.fasterxml.jackson.databind.JsonNode;

public class DocAgentInfo {

	private final JsonNode json;

	/**
	 * name is the element's name; json is the element itself.
	 */
	public DocAgentInfo(String name, JsonNode json) {
		this.json = json;
	}

	public String getVFAM() {
		return json.path("vfam").asText(null);
	}

	public String getVNAME() {
		return json.path("vname").asText(null);
	}

	public String getVOTCH() {
		return json.path("votch").asText(null);
	}

	public String getCLN() {
		return json.path("cln").asText(null);
	}
}

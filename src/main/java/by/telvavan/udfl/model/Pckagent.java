/*
 * Holds the package header, validated in cascade through @Valid, and docagent items.
 */
package by.telvavan.udfl.model;

import java.util.List;

import javax.validation.Valid;

import lombok.Data;

@Data
public class Pckagent {
	@Valid
	private Pckagentinfo pckagentinfo;
	private List<Docagent> docagent;
}

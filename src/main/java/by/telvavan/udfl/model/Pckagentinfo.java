/*
 * Package header fields; bean validation requires all but dcreate and ndepno to be non-null.
 */
package by.telvavan.udfl.model;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class Pckagentinfo {

	private String dcreate;
	private Integer ndepno;
	@NotNull
	private Integer ngod;
	@NotNull
	private Integer ntype;
	@NotNull
	private String vexec;
	@NotNull
	private String vunp;
	@NotNull
	private String vphn;
	@NotNull
	private Integer nmns;
}

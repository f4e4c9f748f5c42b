/*
 * Unchecked exception carrying either one message or a list of errors, with any cause read through
 * getThrowable.
 */
package by.telvavan.udfl.exeption;

import java.util.List;
import java.util.stream.Collectors;

public class FlkExeption extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String msg;
	private Throwable t;
	private List<String> errorsList;

	public FlkExeption(String msg) {
		super(msg);
		this.msg = msg;
	}

	public FlkExeption(List<String> errors) {
		this.errorsList = errors;
		// Errors are joined with ';' and CRLF, so [a, b] gives "a;\r\nb"; errorsList stays null in
		// the other constructors.
		this.msg = errors.stream().map(error -> String.valueOf(error)).collect(Collectors.joining(";\r\n"));
	}

	public FlkExeption(String msg, Throwable t) {
		super(msg);
		this.msg = msg;
		this.t = t;
	}

	@Override
	public String getMessage() {
		return msg;
	}

	public List<String> getErrorsList() {
		return errorsList;
	}

	public Throwable getThrowable() {
		return t;
	}
}

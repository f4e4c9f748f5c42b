/*
 * Unchecked exception keeping its message and optional cause in its own fields; the cause is read
 * through getThrowable, not getCause.
 */
package by.telvavan.udfl.exeption;

public class AgentExeption extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String msg;
	private Throwable t;

	public AgentExeption(String msg) {
		super(msg);
		this.msg = msg;
	}

	public AgentExeption(String msg, Throwable t) {
		super(msg);
		this.msg = msg;
		this.t = t;
	}

	@Override
	public String getMessage() {
		return msg;
	}

	public Throwable getThrowable() {
		return t;
	}

}

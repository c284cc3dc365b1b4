/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project. A failure found by the stand-in itself (unknown entity or verb, bad arguments, a
 * query it can't run), with the HTTP status it answers with.
 */
package telletix.data.query;

public class SwisException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int status;

	public SwisException(int status, String message) {
		super(message);
		this.status = status;
	}

	public SwisException(int status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}

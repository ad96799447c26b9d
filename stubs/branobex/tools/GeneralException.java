/*
 * Stand-in for the server's API (branobex.tools.GeneralException): the checked exception its calls throw.
 */
package branobex.tools;

public class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneralException(String message) {
		super(message);
	}

	public GeneralException(Throwable cause) {
		super(cause);
	}
}

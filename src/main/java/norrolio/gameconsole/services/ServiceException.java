/*
 * Checked exception carrying only a message string.
 */
package norrolio.gameconsole.services;

public class ServiceException extends Exception {
	
	private static final long serialVersionUID = 5775174149818795078L;
	
	public ServiceException(String msg) {
		super(msg);
	}
}

/*
 * Checked exception that carries only a caller-supplied message string.
 */
package norrolio.gameconsole.services;

public class KeyNotFoundException extends Exception {
    private static final long serialVersionUID = 402664035421584154L;

    public KeyNotFoundException(String message) {
        super(message);
    }
}

/*
 * Checked exception that carries only a message.
 */
package imox.condo.app;

public class NoDataFoundException extends Exception {

    public NoDataFoundException(String message) {
        super(message);
    }
}

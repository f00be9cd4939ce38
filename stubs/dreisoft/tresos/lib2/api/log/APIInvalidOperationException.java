// Stand-in for the host configuration tool: the checked exception its API throws on an operation
// that the given object does not support.
package dreisoft.tresos.lib2.api.log;

public class APIInvalidOperationException extends Exception {

    public APIInvalidOperationException(String message) {
        super(message);
    }
}

/*
 * Unchecked Error subclass that only carries a message, passed to Error.
 */
package utils.errors;

public class MissionFailureError extends Error {

    public MissionFailureError(String s) {
        super(s);
    }
    
}

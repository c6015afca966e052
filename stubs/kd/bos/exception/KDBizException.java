// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.exception;

/** A business error shown to the user. */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}

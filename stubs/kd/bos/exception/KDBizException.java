// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    
    public KDBizException(String message) {
        super(message);
    }
}

// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.logging;

/**
 * Logs to standard error.
 */
public class Log {
    
    private final String name;
    
    public Log(String name) {
        this.name = name;
    }
    
    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }
    
    public void error(String message, Throwable e) {
        error(message);
        e.printStackTrace();
    }
    
    public void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }
}

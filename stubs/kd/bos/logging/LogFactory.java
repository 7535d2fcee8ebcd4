// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.logging;

public class LogFactory {
    
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}

// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.context;

public class RequestContext {
    
    public static RequestContext get() {
        return new RequestContext();
    }
    
    /** Setting kd.bos.contextpath. */
    public String getClientFullContextPath() {
        return System.getProperty("kd.bos.contextpath", "http://localhost:8080/ierp/");
    }
}

// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.isv;

public class ISVService {
    
    /** Setting kd.bos.isv. */
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.bos.isv", "kingdee"));
    }
    
    public static class ISVInfo {
        
        private final String id;
        
        public ISVInfo(String id) {
            this.id = id;
        }
        
        public String getId() {
            return id;
        }
    }
}

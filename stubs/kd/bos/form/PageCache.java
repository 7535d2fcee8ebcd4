// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * A view's page cache: what lasts between the requests of one page.
 */
public class PageCache {
    
    private final Map<String, String> values = new HashMap<>();
    
    public String get(String key) {
        return values.get(key);
    }
    
    public void put(String key, String value) {
        values.put(key, value);
    }
    
    public void remove(String key) {
        values.remove(key);
    }
}

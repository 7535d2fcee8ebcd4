// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    
    InputStream getInputStream(String url);
    
    String saveAsUrl(String name, InputStream in, int timeout);
}

// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class CacheFactory {
    
    private static final CacheFactory COMMON = new CacheFactory();
    
    private final Map<String, byte[]> tempFiles = new ConcurrentHashMap<>();
    
    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }
    
    /** Files kept in memory; a url names its file by its "id" query parameter. */
    public TempFileCache getTempFileCache() {
        // The timeout is ignored here, so files never expire, unlike the platform cache.
        return new TempFileCache() {
            @Override
            public InputStream getInputStream(String url) {
                return new ByteArrayInputStream(tempFiles.get(url.substring(url.lastIndexOf("id=") + 3)));
            }
            
            @Override
            public String saveAsUrl(String name, InputStream in, int timeout) {
                String id = UUID.randomUUID().toString();
                try {
                    tempFiles.put(id, IOUtils.toByteArray(in));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return "/tempfile/download.do?id=" + id;
            }
        };
    }
}

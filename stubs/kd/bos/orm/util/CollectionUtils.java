// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}

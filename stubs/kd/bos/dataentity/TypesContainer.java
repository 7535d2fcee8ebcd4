// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity;

import kd.bos.exception.KDBizException;

public class TypesContainer {
    
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw new KDBizException("cannot create " + className + ": " + e);
        }
    }
}

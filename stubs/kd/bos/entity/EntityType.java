// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    
    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
    
    /** The declared fields, without id, seq, pid and entries. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }
}

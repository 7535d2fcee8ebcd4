// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity: its type and a value per property; a value never set reads as the property's default.
 */
public class DynamicObject {
    
    private final DynamicObjectType type;
    
    private final Map<String, Object> values = new HashMap<>();
    
    private final DataEntityState state = new DataEntityState();
    
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }
    
    public Object get(String name) {
        return values.computeIfAbsent(name, key -> type.getProperty(key).getDefaultValue());
    }
    
    public void set(String name, Object value) {
        values.put(name, type.getProperty(name).convert(value));
    }
    
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
    
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }
    
    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number)value).longValue();
    }
    
    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number)value).intValue();
    }
    
    public Object getPkValue() {
        return get(type.getPrimaryKey().getName());
    }
    
    public DynamicObjectType getDataEntityType() {
        return type;
    }
    
    public DataEntityState getDataEntityState() {
        return state;
    }
    
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }
    
    public static class DataEntityState {
        
        private boolean fromDatabase;
        
        public boolean getFromDatabase() {
            return fromDatabase;
        }
        
        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}

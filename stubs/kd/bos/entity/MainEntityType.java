// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    
    @Override
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty property = entity.getProperty(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }
    
    /** This entity, then its entries in pre-order (each entry followed by its sub-entries). */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}

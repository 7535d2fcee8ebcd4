// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A query object: a main bill joined with other bills; its own properties are its main bill's.
 */
public class QueryEntityType extends MainEntityType {
    
    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(meta.getString("mainEntity"));
    }
    
    public List<MainEntityType> getAllJoinEntityType() {
        return meta.getJSONArray("joinEntities").stream()
            .map(number -> EntityMetadataCache.getDataEntityType((String)number)).collect(Collectors.toList());
    }
    
    @Override
    public DataEntityPropertyCollection getProperties() {
        return getMainEntityType().getProperties();
    }
    
    @Override
    public Map<String, IDataEntityProperty> getFields() {
        return getMainEntityType().getFields();
    }
    
    @Override
    public Map<String, EntityType> getAllEntities() {
        return getMainEntityType().getAllEntities();
    }
}

// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * A basedata field; its metadata names the referenced basedata ("basedata").
 */
public class BasedataProp extends DynamicProperty implements IBasedataField, IFieldHandle {
    
    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(meta.getString("basedata"));
    }
    
    public String getNumberProp() {
        return ((BasedataEntityType)getComplexType()).getNumberProperty();
    }
}

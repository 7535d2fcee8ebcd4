// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    
    private final DynamicObjectType itemType;
    
    public EntryProp(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
    
    public DynamicObjectType getItemType() {
        return itemType;
    }
    
    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType);
    }
}

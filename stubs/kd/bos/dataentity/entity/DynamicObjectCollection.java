// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    
    private final DynamicObjectType type;
    
    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }
    
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}

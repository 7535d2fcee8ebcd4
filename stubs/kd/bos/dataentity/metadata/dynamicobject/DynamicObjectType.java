// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.MetadataObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType extends MetadataObject implements IDataEntityType {
    
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    
    @Override
    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }
    
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
    
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty)getProperties().get(name);
    }
}

// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * An entity type read from its metadata (see EntityMetadataCache): key, name and what its kind tells.
 */
public class DynamicObjectType implements IDataEntityType {
    
    protected JSONObject meta;
    
    private IDataEntityType parent;
    
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    
    public void init(JSONObject meta, IDataEntityType parent) {
        this.meta = meta;
        this.parent = parent;
    }
    
    @Override
    public String getName() {
        return meta.getString("key");
    }
    
    @Override
    public IDataEntityType getParent() {
        return parent;
    }
    
    @Override
    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }
    
    public LocaleString getDisplayName() {
        return meta.getString("name") == null ? null : new LocaleString(meta.getString("name"));
    }
    
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
    
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty)getProperties().get(name);
    }
}

// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.metadata;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A type or property as its metadata describes it: key, name and what its kind tells.
 */
public class MetadataObject {
    
    protected JSONObject meta;
    
    private IDataEntityType parent;
    
    public void init(JSONObject meta, IDataEntityType parent) {
        this.meta = meta;
        this.parent = parent;
    }
    
    public String getName() {
        return meta.getString("key");
    }
    
    public IDataEntityType getParent() {
        return parent;
    }
    
    public LocaleString getDisplayName() {
        return meta.getString("name") == null ? null : new LocaleString(meta.getString("name"));
    }
}

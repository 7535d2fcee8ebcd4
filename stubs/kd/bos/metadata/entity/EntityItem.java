// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityItem<T> {
    
    protected final JSONObject meta;
    
    public EntityItem(JSONObject meta) {
        this.meta = meta;
    }
    
    public String getKey() {
        return meta.getString("key");
    }
}

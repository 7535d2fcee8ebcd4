// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    
    public Field(JSONObject meta) {
        super(meta);
    }
    
    public Features getFeatures() {
        return new Features();
    }
    
    public class Features {
        
        public boolean isImportable() {
            return !Boolean.FALSE.equals(meta.getBoolean("importable"));
        }
        
        public boolean isExportable() {
            return !Boolean.FALSE.equals(meta.getBoolean("exportable"));
        }
    }
}

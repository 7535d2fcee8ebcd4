// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property read from its field's metadata: key, name, type, mustInput, exportable, default and what its type tells.
 */
public class DynamicProperty implements IDataEntityProperty {
    
    protected JSONObject meta;
    
    private IDataEntityType parent;
    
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
    public LocaleString getDisplayName() {
        return meta.getString("name") == null ? null : new LocaleString(meta.getString("name"));
    }
    
    public boolean isMustInput() {
        return meta.getBooleanValue("mustInput");
    }
    
    public boolean isExportable() {
        return !Boolean.FALSE.equals(meta.getBoolean("exportable"));
    }
    
    public Object getDefaultValue() {
        return convert(meta.get("default"));
    }
    
    /** The value as this property holds it: texts never null, numbers and booleans never null. */
    public Object convert(Object value) {
        String type = String.valueOf(meta.getString("type"));
        switch (type) {
            case "text":
            case "multilangtext":
            case "combo":
                return value == null ? "" : value.toString();
            case "long":
                Long longValue = TypeUtils.castToLong(value);
                return longValue == null ? Long.valueOf(0L) : longValue;
            case "integer":
                Integer intValue = TypeUtils.castToInt(value);
                return intValue == null ? Integer.valueOf(0) : intValue;
            case "boolean":
                return Boolean.TRUE.equals(TypeUtils.castToBoolean(value));
            default:
                return value;
        }
    }
}

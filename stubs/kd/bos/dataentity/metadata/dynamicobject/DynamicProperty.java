// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.MetadataObject;

/**
 * A property read from its field's metadata: type, mustInput, exportable, default and what its type tells.
 */
public class DynamicProperty extends MetadataObject implements IDataEntityProperty {
    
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

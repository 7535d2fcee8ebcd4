// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.metadata.dao;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Design metadata read from the same metadata/&lt;number&gt;.json as the entity types; a number is its own id.
 */
public class MetadataDao {
    
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }
    
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }
    
    public static Object readMeta(String id, MetaCategory category) {
        EntityMetadata entityMetadata = new EntityMetadata();
        FormMetadata formMetadata = new FormMetadata();
        addItems(EntityMetadataCache.readMeta(id), null, entityMetadata.getItems(), formMetadata.getItems());
        return category == MetaCategory.Entity ? entityMetadata : formMetadata;
    }
    
    private static void addItems(JSONObject meta, String parentId, List<EntityItem<?>> fields, List<ControlAp<?>> aps) {
        int index = 0;
        for (JSONObject field : EntityMetadataCache.items(meta, "fields")) {
            String type = field.getString("type");
            fields.add("daterange".equals(type) ? new DateRangeField(field)
                : "timerange".equals(type) ? new TimeRangeField(field) : new Field<>(field));
            aps.add(new FieldAp(field.getString("key"), parentId, index++));
        }
        for (JSONObject entry : EntityMetadataCache.items(meta, "entries")) {
            addItems(entry, entry.getString("key"), fields, aps);
        }
    }
}

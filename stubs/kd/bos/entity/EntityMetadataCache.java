// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;

/**
 * Business object types, each built once from metadata/&lt;number&gt;.json on the class path (format in README.md).
 */
public class EntityMetadataCache {
    
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject meta = readMeta(number);
            String kind = meta.getString("kind");
            type = "basedata".equals(kind) ? new BasedataEntityType()
                : "query".equals(kind) ? new QueryEntityType() : new MainEntityType();
            meta.put("key", number);
            type.init(meta, null);
            TYPES.put(number, type);
            if (!(type instanceof QueryEntityType)) {
                addEntity(type, type, meta);
            }
        }
        return type;
    }
    
    public static JSONObject readMeta(String number) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json");
        if (in == null) {
            throw new KDBizException("找不到业务对象的元数据：" + number);
        }
        try (InputStream stream = in) {
            return JSON.parseObject(IOUtils.toString(stream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    public static List<JSONObject> items(JSONObject meta, String name) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = meta.getJSONArray(name);
        if (array != null) {
            array.forEach(item -> items.add((JSONObject)item));
        }
        return items;
    }
    
    private static void addEntity(MainEntityType main, EntityType entity, JSONObject meta) {
        main.getAllEntities().put(entity.getName(), entity);
        addProperty(entity, new DynamicProperty(), systemField("id", meta.getBooleanValue("stringId") ? "text" : "long"));
        if (entity instanceof EntryType) {
            addProperty(entity, new DynamicProperty(), systemField("seq", "integer"));
        }
        if (entity instanceof TreeEntryType) {
            addProperty(entity, new DynamicProperty(), systemField("pid", "long"));
        }
        for (JSONObject field : items(meta, "fields")) {
            String type = field.getString("type");
            if (type.endsWith("range")) {
                // 日期/时间范围：起止两个属性
                for (String end : new String[] {"start", "end"}) {
                    JSONObject part = (JSONObject)field.clone();
                    part.put("key", field.getString(end));
                    part.put("type", type.startsWith("date") ? "date" : "time");
                    entity.getFields().put(part.getString("key"), addProperty(entity, newProperty(part), part));
                }
            } else {
                entity.getFields().put(field.getString("key"), addProperty(entity, newProperty(field), field));
            }
        }
        for (JSONObject entryMeta : items(meta, "entries")) {
            String kind = String.valueOf(entryMeta.getString("kind"));
            EntryType entry = "subentry".equals(kind) ? new SubEntryType()
                : "treeentry".equals(kind) ? new TreeEntryType()
                : "link".equals(kind) ? new LinkEntryType()
                : "nameversion".equals(kind) ? new NameVersionEntryType() : new EntryType();
            entry.init(entryMeta, entity);
            addProperty(entity, entry instanceof SubEntryType ? new SubEntryProp(entry) : new EntryProp(entry), entryMeta);
            addEntity(main, entry, entryMeta);
        }
    }
    
    private static JSONObject systemField(String key, String type) {
        JSONObject field = new JSONObject();
        field.put("key", key);
        field.put("type", type);
        return field;
    }
    
    private static DynamicProperty addProperty(EntityType entity, DynamicProperty property, JSONObject meta) {
        property.init(meta, entity);
        entity.getProperties().add(property);
        return property;
    }
    
    private static DynamicProperty newProperty(JSONObject field) {
        switch (field.getString("type")) {
            case "multilangtext":
                return new MuliLangTextProp();
            case "combo":
                return new ComboProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "basedata":
                return new BasedataProp();
            case "mulbasedata":
                return new MulBasedataProp();
            case "materiel":
                return new MaterielProp();
            case "itemclass":
                return new ItemClassProp();
            case "flex":
                return new FlexProp();
            case "attachment":
                return new AttachmentProp();
            case "attachmentcount":
                return new AttachmentCountProp();
            default:
                return new FieldProp();
        }
    }
}

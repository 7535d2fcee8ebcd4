// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * An in-memory store of saved data (copies in and out), and bos_entityobject, the registry of business objects,
 * read from their metadata.
 */
public class BusinessDataServiceHelper {
    
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
    
    private static final AtomicLong IDS = new AtomicLong();
    
    public static DynamicObject loadSingle(Object pk, String entity) {
        if ("bos_entityobject".equals(entity)) {
            JSONObject meta = EntityMetadataCache.readMeta(pk.toString());
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            object.set("id", pk);
            object.set("number", pk);
            object.set("name", meta.getString("name"));
            object.set("enableimport", !Boolean.FALSE.equals(meta.getBoolean("enableImport")));
            object.getDataEntityState().setFromDatabase(true);
            return object;
        }
        DynamicObject saved = STORE.getOrDefault(entity, new HashMap<>()).get(pk);
        return saved == null ? null : copy(saved);
    }
    
    /** Saves a copy of the data; new data gets a new key. */
    public static void save(DynamicObject data) {
        if (((Long)data.getPkValue()) == 0L) {
            data.set("id", IDS.incrementAndGet());
        }
        STORE.computeIfAbsent(data.getDataEntityType().getName(), entity -> new HashMap<>())
            .put(data.getPkValue(), copy(data));
        data.getDataEntityState().setFromDatabase(true);
    }
    
    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    target.getDynamicObjectCollection(property.getName()).add(copy(row));
                }
            } else {
                target.set(property.getName(), value);
            }
        }
        target.getDataEntityState().setFromDatabase(true);
        return target;
    }
}

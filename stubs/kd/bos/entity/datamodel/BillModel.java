// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IBasedataField;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data model of one form's data entity; entries are one level deep, tree entries keep their rows in pre-order.
 */
public class BillModel implements IBillModel {
    
    private static final AtomicLong ROW_IDS = new AtomicLong();
    
    private final DynamicObject dataEntity;
    
    private final boolean fromImport;
    
    private final Consumer<PropertyChangedArgs> listener;
    
    private final Map<String, Integer> currentRows = new HashMap<>();
    
    private int initCount;
    
    private boolean dataChanged;
    
    public BillModel(DynamicObject dataEntity, boolean fromImport, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.fromImport = fromImport;
        this.listener = listener;
    }
    
    @Override
    public boolean isFromImport() {
        return fromImport;
    }
    
    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }
    
    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty property = getProperty(key);
        if (property == null && key.endsWith("_Id")) {
            Object reference = getValue(key.substring(0, key.length() - 3), row);
            return reference == null ? null : ((DynamicObject)reference).getPkValue();
        }
        return owner(property, row).get(key);
    }
    
    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }
    
    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty property = getProperty(key);
        if (property instanceof IBasedataField && !(value instanceof DynamicObject)) {
            value = StringUtils.isBlank(value) ? null
                : BusinessDataServiceHelper.loadSingle(value, ((IBasedataField)property).getComplexType().getName());
        }
        DynamicObject owner = owner(property, row);
        Object oldValue = owner.get(key);
        owner.set(key, value);
        Object newValue = owner.get(key);
        if (initCount == 0 && !Objects.equals(valueKey(oldValue), valueKey(newValue))) {
            dataChanged = true;
            listener.accept(new PropertyChangedArgs(property, new PropertyChangedArgs.ChangeData(row, newValue)));
        }
    }
    
    private static Object valueKey(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }
    
    private int currentRow(String key) {
        IDataEntityProperty property = getProperty(key);
        return property == null ? 0 : getEntryCurrentRowIndex(property.getParent().getName());
    }
    
    private DynamicObject owner(IDataEntityProperty property, int row) {
        String entity = property.getParent().getName();
        return entity.equals(dataEntity.getDataEntityType().getName()) ? dataEntity : getEntryRowEntity(entity, row);
    }
    
    @Override
    public IDataEntityProperty getProperty(String key) {
        return ((EntityType)dataEntity.getDataEntityType()).findProperty(key);
    }
    
    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
    
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }
    
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }
    
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }
    
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
    
    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }
    
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(newRow(rows));
        updateEntryCache(rows);
        return rows.size() - 1;
    }
    
    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        return batchInsertEntryRow(entryKey, parentRow, 1)[0];
    }
    
    /** Inserts child rows of the parent row after its last descendant. */
    @Override
    public int[] batchInsertEntryRow(String entryKey, int parentRow, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = subtreeEnd(rows, parentRow);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = newRow(rows);
            row.set("pid", rows.get(parentRow).get("id"));
            rows.add(at + i, row);
            indexes[i] = at + i;
        }
        updateEntryCache(rows);
        return indexes;
    }
    
    private static DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", ROW_IDS.incrementAndGet());
        return row;
    }
    
    /** The index after the row's last descendant. */
    private static int subtreeEnd(DynamicObjectCollection rows, int row) {
        Set<Object> ids = new HashSet<>();
        ids.add(rows.get(row).get("id"));
        int end = row + 1;
        while (end < rows.size() && ids.contains(rows.get(end).get("pid"))) {
            ids.add(rows.get(end++).get("id"));
        }
        return end;
    }
    
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.subList(row, subtreeEnd(rows, row)).clear();
        updateEntryCache(rows);
    }
    
    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }
    
    /** Swaps each row, with its descendants, with the sibling above it. */
    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int row : sorted) {
            Object pid = entry.get(row).get("pid");
            int above = row - 1;
            while (above >= 0 && !pid.equals(entry.get(above).get("pid")) && !pid.equals(entry.get(above).get("id"))) {
                above--;
            }
            if (above >= 0 && pid.equals(entry.get(above).get("pid"))) {
                moveBlock(entry, row, above);
            }
        }
        updateEntryCache(entry);
    }
    
    /** Swaps each row, with its descendants, with the sibling below it. */
    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int below = subtreeEnd(entry, sorted[i]);
            if (below < entry.size() && entry.get(below).get("pid").equals(entry.get(sorted[i]).get("pid"))) {
                moveBlock(entry, below, sorted[i]);
            }
        }
        updateEntryCache(entry);
    }
    
    private static void moveBlock(DynamicObjectCollection rows, int from, int to) {
        List<DynamicObject> block = new ArrayList<>(rows.subList(from, subtreeEnd(rows, from)));
        rows.subList(from, from + block.size()).clear();
        rows.addAll(to, block);
    }
    
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
    
    @Override
    public void beginInit() {
        initCount++;
    }
    
    @Override
    public void endInit() {
        initCount--;
    }
    
    public boolean isDataChanged() {
        return dataChanged;
    }
    
    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}

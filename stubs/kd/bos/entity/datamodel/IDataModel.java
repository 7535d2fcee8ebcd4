// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
    
    Object getValue(String key);
    
    Object getValue(String key, int row);
    
    void setValue(String key, Object value);
    
    void setValue(String key, Object value, int row);
    
    IDataEntityProperty getProperty(String key);
    
    DynamicObject getDataEntity();
    
    DynamicObjectCollection getEntryEntity(String entryKey);
    
    DynamicObject getEntryRowEntity(String entryKey, int row);
    
    int getEntryCurrentRowIndex(String entryKey);
    
    int getEntryRowCount(String entryKey);
    
    int createNewEntryRow(String entryKey);
    
    int insertEntryRow(String entryKey, int parentRow);
    
    int[] batchInsertEntryRow(String entryKey, int parentRow, int count);
    
    void deleteEntryRow(String entryKey, int row);
    
    void deleteEntryData(String entryKey);
    
    void moveEntryRowsUp(String entryKey, int[] rows);
    
    void moveEntryRowsDown(String entryKey, int[] rows);
    
    void updateEntryCache(DynamicObjectCollection rows);
    
    void beginInit();
    
    void endInit();
    
    void setDataChanged(boolean dataChanged);
}

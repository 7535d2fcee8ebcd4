// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.metadata.form;

public class ControlAp<T> {
    
    private final String key;
    
    private final String parentId;
    
    private final int index;
    
    public ControlAp(String key, String parentId, int index) {
        this.key = key;
        this.parentId = parentId;
        this.index = index;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getParentId() {
        return parentId;
    }
    
    public int getIndex() {
        return index;
    }
}

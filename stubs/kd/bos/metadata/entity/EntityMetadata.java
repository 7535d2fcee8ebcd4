// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    
    private final List<EntityItem<?>> items = new ArrayList<>();
    
    public List<EntityItem<?>> getItems() {
        return items;
    }
}

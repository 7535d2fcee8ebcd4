// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    
    private final List<ControlAp<?>> items = new ArrayList<>();
    
    public List<ControlAp<?>> getItems() {
        return items;
    }
}

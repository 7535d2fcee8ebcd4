// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    
    private final Object value;
    
    public BeforeFieldPostBackEvent(Object source, Object value) {
        super(source);
        this.value = value;
    }
    
    public Object getValue() {
        return value;
    }
}

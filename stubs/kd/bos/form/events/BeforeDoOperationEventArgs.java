// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    
    private boolean cancel;
    
    private String cancelMessage;
    
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
    
    public boolean isCancel() {
        return cancel;
    }
    
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    
    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}

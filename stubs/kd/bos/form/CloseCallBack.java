// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form;

public class CloseCallBack {
    
    private final Object plugIn;
    
    private final String actionId;
    
    public CloseCallBack(Object plugIn, String actionId) {
        this.plugIn = plugIn;
        this.actionId = actionId;
    }
    
    public Object getPlugIn() {
        return plugIn;
    }
    
    public String getActionId() {
        return actionId;
    }
}

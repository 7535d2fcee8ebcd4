// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form.control;

public class Control {
    
    private final String key;
    
    public Control(String key) {
        this.key = key;
    }
    
    public String getKey() {
        return key;
    }
}

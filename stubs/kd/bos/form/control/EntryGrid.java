// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class EntryGrid extends Control {
    
    private final FormView view;
    
    public EntryGrid(String key, FormView view) {
        super(key);
        this.view = view;
    }
    
    public void setColumnProperty(String column, String property, Object value) {
        view.columnProperties.put(getKey() + "." + column + "." + property, value);
    }
}

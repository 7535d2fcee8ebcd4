// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class TreeEntryGrid extends EntryGrid {
    
    public TreeEntryGrid(String key, FormView view) {
        super(key, view);
    }
    
    /** Nothing to send to a client here. */
    public void setCollapse(boolean collapse) {
    }
    
    /** Nothing to send to a client here. */
    public void focus(int parentRow, int row) {
    }
}

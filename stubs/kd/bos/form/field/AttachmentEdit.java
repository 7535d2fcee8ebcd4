// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class AttachmentEdit extends Control {
    
    public AttachmentEdit(String key) {
        super(key);
    }
}

package kd.bos.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/**
 * Does the host's part once: a plain view (the template list) opens the template form bound to the sample
 * business object demo_order (metadata/demo_order.json beside this file), then the field tree is printed.
 */
public class ImportTemplateExample {
    
    public static void main(String[] args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_importtemplate");
        parameter.setCustomParam("bindEntityId", args.length > 0 ? args[0] : "demo_order");
        IDataModel model = new FormView().open(parameter, null, false).getModel();
        System.out.println("template number: " + model.getValue("number"));
        System.out.printf("%-36s %-24s %-8s %-11s %-10s %-16s %s%n", "entityname", "entitynumber", "isimport",
            "ismustinput", "importprop", "exportpropname", "exportformatname");
        Map<Object, String> indents = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity("treeentryentity")) {
            String indent = indents.getOrDefault(row.get("pid"), "");
            indents.put(row.getPkValue(), indent + "  ");
            System.out.printf("%-36s %-24s %-8s %-11s %-10s %-16s %s%n", indent + row.getString("entityname"),
                row.getString("entitynumber"), row.getBoolean("isimport"), row.getBoolean("ismustinput"),
                row.getString("importprop"), row.getString("exportpropname"), row.getString("exportformatname"));
        }
    }
}

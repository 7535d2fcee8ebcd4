/*
 * Gives the test cases one way to open the bos_importtemplate form as a new template and to read
 * its tree entry (treeentryentity). open builds its parameters with parameter, then reads rows
 * through column, row and rowOf. Rows are located by their entitynumber.
 */
package kd.bos.form.plugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/**
 * Opens the template form as the host does (from a plain parent view) and reads its field tree.
 */
final class Templates {
    
    static final String TREE = "treeentryentity";
    
    /**
     * A null bizObject opens a blank template. A null templateType falls back to the form's
     * default, which the cases show is IMPT.
     */
    static FormShowParameter parameter(String bizObject, String templateType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_importtemplate");
        parameter.setCustomParam("bindEntityId", bizObject);
        parameter.setCustomParam("templatetype", templateType);
        return parameter;
    }
    
    static FormView open(String bizObject, String templateType) {
        return new FormView().open(parameter(bizObject, templateType), null, false);
    }
    
    /**
     * Returns one value per tree row, in row order, so lists from two views can be compared
     * directly.
     */
    static List<Object> column(FormView view, String field) {
        return view.getModel().getEntryEntity(TREE).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }
    
    /**
     * Gives the first row with this entitynumber, or -1 if there is none. In a query tree, keys
     * such as billhead or remark therefore find the first bill's row.
     */
    static int row(FormView view, String entityNumber) {
        return column(view, "entitynumber").indexOf(entityNumber);
    }
    
    static DynamicObject rowOf(FormView view, String entityNumber) {
        return view.getModel().getEntryRowEntity(TREE, row(view, entityNumber));
    }
}

/*
 * Checks how the template form builds its field tree when it opens or when the business object or
 * template type changes. IMPORT_TREE fixes the expected entitynumber order of test_bill's import
 * tree, which several cases reuse. Besides the rows, the cases check each row's tick, parent,
 * base-data and date columns. They also check the head's number and enableimport values, and the
 * column headers, tips and visibility the form sets for each type. A blank template (no business
 * object) builds no rows until bizobject is set, and changing its type only reshapes the columns.
 */
package kd.bos.form.plugin;

import static kd.bos.form.plugin.Templates.column;
import static kd.bos.form.plugin.Templates.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/**
 * A new template's field tree, built for its business object and template type.
 */
public class NewTemplateTest {
    
    /**
     * Twenty-four rows: root, head node, head fields, then each entry node with its fields. Id
     * rows of entries are qualified with their entry (entryentity.id), so the same key can appear
     * once per node.
     */
    private static final List<String> IMPORT_TREE = Arrays.asList("test_bill", "billhead", "id", "billno", "amount",
        "customer", "billdate", "description", "startdate", "enddate", "entryentity", "entryentity.id", "qty",
        "material", "auxtype", "auxitem", "auxpty", "subentryentity", "subentryentity.id", "subnote", "treeentity",
        "treeentity.id", "treeentity.pid", "treetime");
    
    @Test
    public void newTemplateBuildsTheTreeOfItsBusinessObject() {
        FormView view = Templates.open("test_bill", null);
        // id first, must-input fields first, then form order; attachments, link and name-version entries left out
        assertEquals(IMPORT_TREE, column(view, "entitynumber"));
        // Must-input fields get an asterisk on their display name (billno and amount here), while
        // optional ones such as customer do not.
        assertEquals(Arrays.asList("测试单", "单据头", "内码", "单据编号*", "金额*", "客户"),
            column(view, "entityname").subList(0, 6));
        assertEquals("上级内码", rowOf(view, "treeentity.pid").get("entityname"));
        DynamicObject billno = rowOf(view, "billno");
        // A must-input field is ticked for import as well, while an optional one such as billdate
        // is not. The head node stays unticked because not all of its fields are ticked.
        assertTrue(billno.getBoolean("isimport") && billno.getBoolean("ismustinput"));
        assertFalse(rowOf(view, "billdate").getBoolean("isimport"));
        assertFalse(rowOf(view, "billhead").getBoolean("isimport"));
        // fields under their node, entries under the root, a sub-entry under its entry
        assertEquals(rowOf(view, "billhead").get("id"), billno.get("pid"));
        assertEquals(rowOf(view, "test_bill").get("id"), rowOf(view, "entryentity").get("pid"));
        assertEquals(rowOf(view, "entryentity").get("id"), rowOf(view, "subentryentity").get("pid"));
        assertEquals(rowOf(view, "subentryentity").get("id"), rowOf(view, "subnote").get("pid"));
        DynamicObject customer = rowOf(view, "customer");
        // A base-data field is flagged isbasedata, imports by number and exports name by default,
        // with its caption in exportpropname.
        assertEquals(Arrays.asList(true, "number", "name", "名称"), Arrays.asList(customer.get("isbasedata"),
            customer.get("importprop"), customer.get("exportprop"), customer.get("exportpropname")));
        DynamicObject billdate = rowOf(view, "billdate");
        // A date field defaults to dateformat1, shown as YYYY-MM-dd. A time field such as treetime
        // gets HH:mm:ss instead.
        assertEquals(Arrays.asList(true, "dateformat1", "YYYY-MM-dd"),
            Arrays.asList(billdate.get("isdate"), billdate.get("exportformat"), billdate.get("exportformatname")));
        assertEquals("HH:mm:ss", rowOf(view, "treetime").get("exportformatname"));
        // a must-input item-class field ticks its control field
        assertEquals("auxtype", rowOf(view, "auxitem").get("controlfield"));
        assertTrue(rowOf(view, "auxtype").getBoolean("ismustinput") && rowOf(view, "auxtype").getBoolean("isimport"));
        assertEquals("material", rowOf(view, "auxpty").get("controlfield"));
        IDataModel model = view.getModel();
        // The number joins the object, the type and an _S suffix. A template opened for a bound
        // object starts with import enabled and its bizobject field locked.
        assertEquals("test_bill_IMPT_S", model.getValue("number"));
        assertEquals("1", model.getValue("enableimport"));
        assertEquals(Boolean.FALSE, view.enabled.get("bizobject"));
        // The isimport column header and the visible columns follow the type. Import shows
        // ismustinput and the download button and hides the export format and source columns.
        assertEquals("是否引入", view.columnProperties.get("treeentryentity.isimport.header").toString());
        assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(view.visible.get("ismustinput"),
            view.visible.get("btndownload"), view.visible.get("exportformatname"), view.visible.get("sourcename")));
    }
    
    @Test
    public void headFollowsTheObjectTheIsvAndTheCustomTemplateParam() {
        FormShowParameter parameter = Templates.parameter("test_receipt", null);
        parameter.setCustomParam("customTemplate", true);
        // The ISV system property is global, so it is cleared in finally to keep it from leaking
        // into other cases.
        System.setProperty("kd.bos.isv", "isv1");
        try {
            IDataModel model = new FormView().open(parameter, null, false).getModel();
            // With customTemplate set and an ISV present, the number has no _S suffix and import
            // starts disabled.
            assertEquals("test_receipt_IMPT", model.getValue("number"));
            assertEquals("0", model.getValue("enableimport"));
        } finally {
            System.clearProperty("kd.bos.isv");
        }
        // With customTemplate set, the bizobject field is never locked, so no enabled state is
        // recorded for it.
        assertNull(new FormView().open(parameter, null, false).enabled.get("bizobject"));
    }
    
    @Test
    public void pickingTheBusinessObjectOnABlankTemplateBuildsTheTree() {
        FormView view = Templates.open(null, null);
        // A blank template starts with an empty tree and no source column.
        assertEquals(0, view.getModel().getEntryRowCount(Templates.TREE));
        assertEquals(Boolean.FALSE, view.visible.get("sourcename"));
        view.getModel().setValue("bizobject", "test_bill");
        FormView bound = Templates.open("test_bill", null);
        // Setting bizobject must give the same rows, names and export settings as opening the form
        // bound to that object.
        for (String field : new String[] {"entitynumber", "entityname", "exportprop", "exportformat"}) {
            assertEquals(column(bound, field), column(view, field));
        }
        assertTrue(rowOf(view, "billno").getBoolean("isimport") && rowOf(view, "qty").getBoolean("ismustinput"));
        assertEquals("test_bill_IMPT_S", view.getModel().getValue("number"));
        // Picking the object also writes it back into the show parameter and marks the template as
        // custom.
        assertEquals("test_bill", view.getFormShowParameter().getCustomParam("bindEntityId"));
        assertEquals(true, view.getFormShowParameter().getCustomParam("customTemplate"));
    }
    
    @Test
    public void switchingTheTemplateTypeRebuildsTheTree() {
        FormView view = Templates.open("test_bill", null);
        // Setting templatetype rebuilds the tree. The result equals a tree opened directly as
        // EXPT.
        view.getModel().setValue("templatetype", "EXPT");
        List<Object> exportTree = column(view, "entitynumber");
        assertEquals(column(Templates.open("test_bill", "EXPT"), "entitynumber"), exportTree);
        // An export tree drops the id rows and adds fields that only export, such as exportonly.
        assertFalse(exportTree.contains("id") || exportTree.contains("entryentity.id"));
        assertTrue(exportTree.contains("exportonly"));
        assertEquals("test_bill_EXPT_S", view.getModel().getValue("number"));
        DynamicObject customer = rowOf(view, "customer");
        // For export, a base-data field imports nothing and exports both number and name by
        // default.
        assertEquals(Arrays.asList("", "number,name", "编码,名称"), Arrays.asList(customer.get("importprop"),
            customer.get("exportprop"), customer.get("exportpropname")));
        assertEquals("是否引出", view.columnProperties.get("treeentryentity.isimport.header").toString());
        assertEquals(Arrays.asList(false, false, false, true), Arrays.asList(view.visible.get("ismustinput"),
            view.visible.get("importprop"), view.visible.get("btndownload"), view.visible.get("exportformatname")));
        // The exportpropname column's tip is also switched to the export wording.
        assertEquals("引出数据时，配置需要引出的基础资料属性值。",
            ((Map<?, ?>)view.columnProperties.get("treeentryentity.exportpropname.tips")).get("content").toString());
        view.getModel().setValue("templatetype", "IMPT");
        // Switching back to IMPT restores the import tree exactly.
        assertEquals(IMPORT_TREE, column(view, "entitynumber"));
        // all fields ticked tick their node and the root too
        assertEquals(Arrays.asList(true, true, true), column(Templates.open("test_required", "EXPT"), "isimport"));
        assertEquals("是否引入", view.columnProperties.get("treeentryentity.isimport.header").toString());
    }
    
    @Test
    public void switchingTheTypeOfABlankTemplateOnlyChangesTheColumns() {
        FormView view = Templates.open(null, null);
        view.getModel().setValue("templatetype", "EXPT");
        // With no business object there is nothing to rebuild, so the tree stays empty and the
        // number stays blank.
        assertEquals(0, view.getModel().getEntryRowCount(Templates.TREE));
        assertEquals("", view.getModel().getValue("number"));
        assertEquals("是否引出", view.columnProperties.get("treeentryentity.isimport.header").toString());
        assertEquals(Boolean.TRUE, view.visible.get("exportformatname"));
    }
}

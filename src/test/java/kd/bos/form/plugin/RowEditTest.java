/*
 * Edits cells of test_bill's import tree and checks what follows from each edit. It covers ticks
 * spreading to children, to parents and to control fields, the users field shown by applyscope,
 * and the modal forms opened by clicking a cell or the head. JUnit makes a new instance per case,
 * so view and model are fresh each time. The shown helper reads the last form the view opened and
 * asserts its form id and modal style. closeForm then hands that form's return value back to the
 * view, and the changed row is read again.
 */
package kd.bos.form.plugin;

import static kd.bos.form.plugin.Templates.TREE;
import static kd.bos.form.plugin.Templates.row;
import static kd.bos.form.plugin.Templates.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;

/**
 * Ticking rows, apply scope, and the forms opened from a row or the head.
 */
public class RowEditTest {
    
    /**
     * Each case gets its own view because the field is set again for every instance JUnit creates.
     */
    private final FormView view = Templates.open("test_bill", null);
    
    private final IDataModel model = view.getModel();
    
    private boolean imported(String entityNumber) {
        return rowOf(view, entityNumber).getBoolean("isimport");
    }
    
    @Test
    public void tickingANodeCarriesItsChildrenAndTheParentFollowsItsChildren() {
        // Actions are cleared so only the row updates caused by the tick below are inspected.
        view.actions.clear();
        model.setValue("isimport", true, row(view, "subentryentity"));
        assertTrue(imported("subentryentity.id") && imported("subnote"));
        // Each "u" action carries fieldstates, and the first state's r is the row it updates. Only
        // the two children of subentryentity must be updated, in tree order.
        List<Object> updatedRows = view.actions.stream().filter(action -> "u".equals(action[0]))
            .map(action -> ((Map<?, ?>)((List<?>)((Map<?, ?>)action[1]).get("fieldstates")).get(0)).get("r"))
            .collect(Collectors.toList());
        assertEquals(Arrays.asList(row(view, "subentryentity.id"), row(view, "subnote")), updatedRows);
        // A node is ticked only when all its children are ticked, and subentryentity alone is not
        // enough for entryentity.
        assertFalse(imported("entryentity"));
        for (String field : new String[] {"entryentity.id", "material", "auxpty"}) {
            model.setValue("isimport", true, row(view, field));
        }
        // Ticking the remaining children (the rest were must-input or already ticked) ticks
        // entryentity too.
        assertTrue(imported("entryentity"));
        model.setValue("isimport", false, row(view, "subnote"));
        // Unticking one leaf unticks its node and, in turn, that node's parent, while siblings
        // such as qty keep their ticks.
        assertFalse(imported("subentryentity") || imported("entryentity"));
        assertTrue(imported("qty"));
    }
    
    @Test
    public void tickingMustInputTicksImport() {
        model.setValue("ismustinput", true, row(view, "billdate"));
        assertTrue(imported("billdate"));
    }
    
    @Test
    public void flexAndItemClassRowsCarryTheirControlField() {
        // Ticking a flex field ticks its control field, and unticking the control field unticks
        // the flex field.
        model.setValue("isimport", true, row(view, "auxpty"));
        assertTrue(imported("material"));
        model.setValue("isimport", false, row(view, "material"));
        assertFalse(imported("auxpty"));
        model.setValue("ismustinput", false, row(view, "auxitem"));
        // Clearing must-input on auxitem leaves its control field auxtype must-input.
        assertTrue(rowOf(view, "auxtype").getBoolean("ismustinput"));
    }
    
    @Test
    public void applyScopeShowsUsersOnlyForSpecifiedUsers() {
        // applyscope "1" shows the users field, and "0" hides it.
        model.setValue("applyscope", "1");
        assertEquals(Boolean.TRUE, view.visible.get("users"));
        model.setValue("applyscope", "0");
        assertEquals(Boolean.FALSE, view.visible.get("users"));
    }
    
    private FormShowParameter shown(String formId) {
        // Reads the last form shown, so it must come right after the click that opened it.
        FormShowParameter parameter = view.shownForms.get(view.shownForms.size() - 1);
        assertEquals(formId, parameter.getFormId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        return parameter;
    }
    
    private static List<String> values(Object comboItems) {
        return ((List<?>)comboItems).stream().map(item -> ((ComboItem)item).getValue()).collect(Collectors.toList());
    }
    
    @Test
    public void exportPropertiesAreChosenFromTheBasedatasProperties() {
        // billno is not base data, so clicking its exportpropname opens nothing.
        view.click("exportpropname", row(view, "billno"));
        assertTrue(view.shownForms.isEmpty());
        view.click("exportpropname", row(view, "customer"));
        FormShowParameter parameter = shown("bos_popcombo");
        assertEquals(Arrays.asList("number", "name"), values(parameter.getCustomParam("items")));
        // The picker starts from the row's current export property, name, and allows up to 20
        // choices.
        assertEquals(Collections.singletonList("name"), parameter.getCustomParam("values"));
        assertEquals(20, parameter.getCustomParam("maxselect"));
        assertEquals("IMPT", parameter.getCustomParam("templatetype"));
        view.closeForm(Arrays.asList("number", "name"));
        // The chosen values are joined with commas into exportprop, and their captions into
        // exportpropname.
        assertEquals("number,name", rowOf(view, "customer").get("exportprop"));
        assertEquals("编码,名称", rowOf(view, "customer").get("exportpropname"));
        view.click("exportpropname", row(view, "customer"));
        // Closing with null, a cancel, leaves the row as it was.
        view.closeForm(null);
        assertEquals("编码,名称", rowOf(view, "customer").get("exportpropname"));
        // a materiel offers its master's properties too
        view.click("exportpropname", row(view, "material"));
        List<?> items = (List<?>)shown("bos_popcombo").getCustomParam("items");
        // For material, the master's properties follow its own, keyed through masterid.
        assertEquals(Arrays.asList("number", "name", "masterid", "masterid.number", "masterid.name",
            "masterid.masterid"), values(items));
        assertEquals("主物料.编码", ((ComboItem)items.get(3)).getCaption().toString());
        view.closeForm(Collections.singletonList("masterid.number"));
        assertEquals("主物料.编码", rowOf(view, "material").get("exportpropname"));
    }
    
    @Test
    public void exportFormatIsChosenFromTheDateFormats() {
        view.click("exportformatname", row(view, "customer"));
        assertTrue(view.shownForms.isEmpty());
        view.click("exportformatname", row(view, "billdate"));
        FormShowParameter parameter = shown("bos_formatselect");
        // Only date and time rows open the format picker, with the row's current format
        // preselected.
        assertEquals(Arrays.asList("dateformat1", "dateformat2", "dateformat3", "dateformat4", "dateformat5"),
            values(parameter.getCustomParam("items")));
        assertEquals(Collections.singletonList("dateformat1"), parameter.getCustomParam("values"));
        view.closeForm(Collections.singletonList("dateformat3"));
        assertEquals("dateformat3", rowOf(view, "billdate").get("exportformat"));
        // Choosing dateformat3 stores the key and its pattern, YYYY/MM/dd.
        assertEquals("YYYY/MM/dd", rowOf(view, "billdate").get("exportformatname"));
        view.click("exportformatname", row(view, "treetime"));
        // A time field such as treetime is offered six formats, one more than a date field.
        assertEquals(6, ((List<?>)shown("bos_formatselect").getCustomParam("items")).size());
    }
    
    /**
     * The description form receives its property map as a JSON string, parsed here to compare it
     * as a map.
     */
    private Map<?, ?> exportPropMap(String entityNumber) {
        view.click("entitydescription", row(view, entityNumber));
        return JSON.parseObject((String)shown("bos_multilang_des_setting").getCustomParam("exportPropMap"));
    }
    
    @Test
    public void displayNameIsSetThroughTheDescriptionForm() {
        // A simple field maps its own key to its caption and opens the form with simpleField true.
        assertEquals(Collections.singletonMap("billno", "单据编号"), exportPropMap("billno"));
        assertEquals(true, view.shownForms.get(0).getCustomParam("simpleField"));
        view.closeForm("Bill number");
        assertEquals("Bill number", rowOf(view, "billno").get("entitydescription"));
        exportPropMap("billno");
        assertEquals("Bill number", shown("bos_multilang_des_setting").getCustomParam("entitydescription"));
        // A base-data field maps each exported property (customer.number, customer.name) to its
        // joined caption.
        assertEquals(JSON.parseObject("{'customer.number': '客户.编码', 'customer.name': '客户.名称'}"),
            exportPropMap("customer"));
        // description's map is keyed by locale, and such a field opens with simpleField false.
        assertEquals(JSON.parseObject("{'zh_CN': '简体中文', 'en_US': 'English'}"), exportPropMap("description"));
        assertEquals(false, shown("bos_multilang_des_setting").getCustomParam("simpleField"));
    }
    
    @Test
    public void templatePluginsAreKeptAsJson() {
        // Row -1 means the click came from the head field plugin, not from a tree row.
        view.click("plugin", -1);
        assertEquals("bos_importtemplate", shown("ide_plugins").getCustomParam("formId"));
        assertEquals(Collections.emptyList(), shown("ide_plugins").getCustomParam("value"));
        List<Map<String, Object>> plugins =
            Collections.singletonList(JSON.parseObject("{\"className\": \"a.B\", \"enabled\": true}"));
        view.closeForm(Collections.singletonMap("value", plugins));
        // The returned plugin list is kept in the head as a JSON string and passed back as a list
        // when the form reopens.
        assertEquals(plugins, JSON.parseArray((String)model.getValue("plugin")));
        view.click("plugin", -1);
        assertEquals(plugins, shown("ide_plugins").getCustomParam("value"));
        view.closeForm(Collections.singletonMap("value", Collections.emptyList()));
        // An empty list clears the field to an empty string rather than storing "[]".
        assertEquals("", model.getValue("plugin"));
    }
}

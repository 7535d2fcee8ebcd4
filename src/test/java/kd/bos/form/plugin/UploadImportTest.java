/*
 * Checks three paths of the template plugin: an uploaded attachment, imported template data and
 * the older public tree-building method. An upload goes into the temp file cache, and the
 * attachment field posts back its name and url. The plugin replaces the url with that of a
 * rewritten workbook whose formula cells are text. importData feeds a head value and tree rows
 * through the form's import, and the rows' exportpropname is checked afterwards.
 * buildBillTreeFields is called on a blank view to compare its tree with a new template's tree.
 */
package kd.bos.form.plugin;

import static kd.bos.form.plugin.Templates.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;

/**
 * An uploaded Excel file made safe, template data imported, the old public tree call.
 */
public class UploadImportTest {
    
    @Test
    public void uploadedCellsThatLookLikeFormulasBecomeText() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFRow row = workbook.createSheet().createRow(0);
            // The first cell holds a formula and the others plain text and numbers, a negative one
            // among them, so the rewrite can be seen to touch only the formula.
            row.createCell(0).setCellFormula("1+2");
            row.createCell(1).setCellValue("abc");
            row.createCell(2).setCellValue(12);
            row.createCell(3).setCellValue(-5);
            workbook.write(file);
        }
        // the client uploads the file into the temp file cache, then the field posts back its attachment info
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The stub cache keeps the file in memory and names it by the id in the returned url. The
        // 7200 timeout plays no part here.
        String url = cache.saveAsUrl("data.xlsx", new ByteArrayInputStream(file.toByteArray()), 7200);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", "data.xlsx");
        info.put("url", url);
        FormView view = Templates.open("test_bill", null);
        view.postBack("attachment", new ArrayList<>(Arrays.asList(info)));
        // The plugin writes its rewritten file back into the posted info under a new url, and that
        // url is read below.
        assertNotEquals(url, info.get("url"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(cache.getInputStream((String)info.get("url")))) {
            XSSFRow row = workbook.getSheetAt(0).getRow(0);
            assertEquals(Arrays.asList(CellType.STRING, CellType.STRING, CellType.NUMERIC, CellType.NUMERIC),
                Arrays.asList(row.getCell(0).getCellType(), row.getCell(1).getCellType(),
                    row.getCell(2).getCellType(), row.getCell(3).getCellType()));
            assertEquals("1+2", row.getCell(0).getStringCellValue());
            // The converted cell carries data format 49.
            assertEquals(49, row.getCell(1).getCellStyle().getDataFormat());
            // the number shared the text cell's style, which keeps its own format
            assertEquals(0, row.getCell(2).getCellStyle().getDataFormat());
        }
        // a file that can't be read is refused, not attached as it came
        Map<String, Object> unread = new LinkedHashMap<>(info);
        // Text bytes are not a workbook, so the rewrite fails and the post-back throws instead of
        // keeping the file.
        unread.put("url", cache.saveAsUrl("data.xlsx", new ByteArrayInputStream("a,b".getBytes()), 7200));
        assertThrows(KDBizException.class, () -> view.postBack("attachment", new ArrayList<>(Arrays.asList(unread))));
        Map<String, Object> deleted = new LinkedHashMap<>(info);
        deleted.put("delete", true);
        // An entry flagged delete is left alone, and its url stays the one it had.
        view.postBack("attachment", new ArrayList<>(Arrays.asList(deleted)));
        assertEquals(info.get("url"), deleted.get("url"));
    }
    
    @Test
    public void importedRowsWithExportPropertiesAreMarked() {
        Map<String, Object> marked = new HashMap<>();
        marked.put("entitynumber", "customer");
        marked.put("exportprop", "name");
        Map<String, Object> plain = new HashMap<>();
        plain.put("entitynumber", "billno");
        Map<String, Object> data = new HashMap<>();
        data.put("number", "T1");
        data.put(Templates.TREE, Arrays.asList(marked, plain));
        // importData opens a blank template with this head and these tree rows, as an import of
        // template data would.
        FormView view = new FormView().importData(Templates.parameter(null, null), data);
        assertEquals(Arrays.asList("customer", "billno"), column(view, "entitynumber"));
        // A row that arrives with an export property gets stopruleclearexportpropforimport in
        // exportpropname. A row without one gets an empty string.
        assertEquals(Arrays.asList("stopruleclearexportpropforimport", ""), column(view, "exportpropname"));
        assertEquals("T1", view.getModel().getValue("number"));
    }
    
    @Test
    public void theOldPublicCallBuildsTheTree() {
        FormView view = Templates.open(null, null);
        ImportTemplatePlugin plugIn = new ImportTemplatePlugin();
        plugIn.setView(view);
        // The older public method builds the tree of test_bill on a blank view directly, without
        // setting bizobject.
        plugIn.buildBillTreeFields(view.getModel(), view, "test_bill", true, false, null);
        // as a new template's tree, but the older path keeps name-version entries
        List<Object> tree = column(view, "entitynumber");
        assertEquals(column(Templates.open("test_bill", null), "entitynumber"), tree.subList(0, 24));
        assertEquals(Arrays.asList("versionentity", "versionentity.id", "vernote"), tree.subList(24, 27));
        // Rows 2 to 4 are id, billno and amount. Only the two must-input fields come ticked.
        assertEquals(Arrays.asList(false, true, true), column(view, "isimport").subList(2, 5));
        assertEquals(Templates.rowOf(view, "billhead").get("id"), Templates.rowOf(view, "billno").get("pid"));
    }
}

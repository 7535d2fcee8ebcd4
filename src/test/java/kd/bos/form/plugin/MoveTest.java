/*
 * Drives the template form's moveup and movedown toolbar items on the field tree and checks the
 * resulting order of entitynumber values. It covers a plain bill (test_bill) and a query object
 * whose tree holds two bills (test_query). The move helper clears the view's tips, selects rows by
 * index, clicks the item and reads the column back. assertRefused uses it to require that a
 * refused move leaves the order unchanged and raises exactly one tip.
 */
package kd.bos.form.plugin;

import static kd.bos.form.plugin.Templates.TREE;
import static kd.bos.form.plugin.Templates.column;
import static kd.bos.form.plugin.Templates.row;
import static kd.bos.form.plugin.Templates.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

/**
 * Moving fields up and down, within a bill and across the bills of a query object.
 */
public class MoveTest {
    
    private static final String TOOLBAR = "advcontoolbarap";
    
    /**
     * Rows are 0-based tree indices, as Templates.row returns them, and passing none means no row
     * is selected. Tips are cleared first, so view.tips afterwards holds only what this click
     * raised.
     */
    private static List<Object> move(FormView view, String item, int... rows) {
        view.tips.clear();
        view.selectRows(TREE, rows);
        view.itemClick(TOOLBAR, item);
        return column(view, "entitynumber");
    }
    
    /**
     * The order is read before the click so a refusal can be proved by an unchanged column, not
     * just by the presence of a tip.
     */
    private static void assertRefused(FormView view, String item, String tip, int... rows) {
        List<Object> before = column(view, "entitynumber");
        assertEquals(before, move(view, item, rows));
        assertEquals(Collections.singletonList(tip), view.tips);
    }
    
    @Test
    public void fieldsMoveAmongTheirSiblings() {
        FormView view = Templates.open("test_bill", null);
        // Clearing the recorded enabled states leaves only those set by the move, so a null entry
        // means the move did not touch that cell.
        view.enabled.clear();
        // Row 5 is customer, below amount (test_bill, billhead, id, billno, amount, customer…), so
        // moving it up swaps the two, and indices 2 to 5 read id, billno, customer, amount.
        assertEquals(Arrays.asList("id", "billno", "customer", "amount"), move(view, "moveup", 5).subList(2, 6));
        // After the swap, row 5 holds amount, whose importprop cell is locked, while customer's
        // new row 4 gets no recorded state.
        assertEquals(Boolean.FALSE, view.enabled.get("importprop#5"));
        assertNull(view.enabled.get("importprop#4"));
        assertEquals(Arrays.asList("id", "customer", "billno", "amount"), move(view, "movedown", 3).subList(2, 6));
        // Moves renumber seq, so the first five rows read 1 to 5 again.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), column(view, "seq").subList(0, 5));
    }
    
    @Test
    public void movesThatWouldBreakTheTreeAreRefused() {
        FormView view = Templates.open("test_bill", null);
        // No selection is refused with the tip asking for a row to be selected, in both
        // directions.
        assertRefused(view, "moveup", "请选中一行再进行操作。");
        assertRefused(view, "movedown", "请选中一行再进行操作。");
        // The id rows of an entry and of a tree entry's parent id (treeentity.pid) keep their
        // place, and the tip says id properties cannot move.
        assertRefused(view, "moveup", "内码属性不能上下移动。", row(view, "entryentity.id"));
        assertRefused(view, "movedown", "内码属性不能上下移动。", row(view, "treeentity.pid"));
        // Row 1 is billhead, the bill head node itself.
        assertRefused(view, "movedown", "单据头不可以移动。", 1);
        // entryentity sits right after the head's last field, so moving it up would put it inside
        // the head.
        assertRefused(view, "moveup", "单据体必须在单据头之后。", row(view, "entryentity"));
        assertRefused(view, "moveup", "子单据体必须在父单据体字段之后。", row(view, "subentryentity"));
        // auxpty is directly followed by subentryentity, so moving it down would place a
        // parent-entry field after the sub-entry.
        assertRefused(view, "movedown", "父单据体字段必须在子单据体之前。", row(view, "auxpty"));
        // billno is just below id, so moving it up would push id out of first place.
        assertRefused(view, "moveup", "移动其他属性不能改变内码属性的位置。", row(view, "billno"));
        // A blank template has no rows, so index 0 selects nothing and gives the same tip as an
        // empty selection.
        assertRefused(Templates.open(null, null), "moveup", "请选中一行再进行操作。", 0);
    }
    
    @Test
    public void aBillsFirstFieldMovesIntoTheNeighbourBillAndBack() {
        FormView view = Templates.open("test_query", null);
        // A query object's tree shows the sourcename column, which records where a moved field
        // came from.
        assertEquals(Boolean.TRUE, view.visible.get("sourcename"));
        assertEquals(Arrays.asList("test_order", "billhead", "id", "orderno", "remark", "test_receipt", "billhead",
            "id", "receiptno", "qty", "remark"), column(view, "entitynumber"));
        // Row 8 is receiptno, the first field after id in the receipt bill, so moving it up
        // carries it to the end of the order bill's head (after remark).
        List<Object> moved = move(view, "moveup", 8);
        assertEquals(Arrays.asList("remark", "receiptno", "test_receipt"), moved.subList(4, 7));
        DynamicObject receiptno = rowOf(view, "receiptno");
        assertEquals("test_receipt.billhead", receiptno.get("sourceentity"));
        assertEquals("收货单.单据头", receiptno.get("sourcename"));
        // rowOf finds the first billhead, the order bill's, so the moved field's pid now points at
        // the head it was moved into.
        assertEquals(rowOf(view, "billhead").get("id"), receiptno.get("pid"));
        // Saving and reopening by primary key checks that the order, the pids and the source
        // fields are stored, not just held in the model.
        view.invokeOperation("save");
        FormView reopened =
            new FormView().open(Templates.parameter(null, null), view.getModel().getDataEntity().getPkValue(), false);
        assertEquals(moved, column(reopened, "entitynumber"));
        assertEquals(column(view, "pid"), column(reopened, "pid"));
        assertEquals("test_receipt.billhead", rowOf(reopened, "receiptno").get("sourceentity"));
        // In the reopened tree, receiptno is at row 5. Moving it down returns it to the receipt
        // head after id, and its source fields are cleared to empty strings.
        assertEquals(Arrays.asList("test_receipt", "billhead", "id", "receiptno", "qty"),
            move(reopened, "movedown", 5).subList(5, 10));
        assertEquals("", rowOf(reopened, "receiptno").get("sourceentity"));
        assertEquals("", rowOf(reopened, "receiptno").get("sourcename"));
    }
    
    @Test
    public void crossBillMovesAreGuarded() {
        FormView view = Templates.open("test_query", null);
        // Row 1 is the order bill's head node.
        assertRefused(view, "moveup", "选中行包含首行，无法上移。", 1);
        // Rows 4 and 9 lie in different bills, so the selection spans two nodes.
        assertRefused(view, "moveup", "不支持跨节点上移。", 4, 9);
        assertRefused(view, "movedown", "不支持跨节点下移。", 4, 9);
        assertRefused(view, "movedown", "选中行包含末行，无法下移。", 10);
        // Row 4 is the order's remark. Moving it down would carry it into the receipt head, which
        // already has a remark.
        assertRefused(view, "movedown", "目标实体已存在字段“remark”。", 4);
    }
}

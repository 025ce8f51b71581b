/*
 * Runnable demo of invoice confirmation from the pur_invoice list. It clears the host store and
 * stores one supplier. It then stores three pur_invoice records that share the same entry lines.
 * Only the second invoice carries cfmstatus A; the other two carry B. The demo opens the list,
 * selects all three rows, runs the confirm operation on that mixed selection and prints every
 * message the list showed.
 */
package kd.scm.pur.example;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/**
 * 示例：宿主放入三张发票签收单（其中一张未签收），打开发票签收单列表，选中三张执行"生成应付"，并打印界面显示的内容。
 */
public final class InvoiceListExample {

    private InvoiceListExample() {
    }

    public static void main(String[] args) {
        // Reset comes first so that records left from an earlier run do not change the printed row
        // count.
        Host.reset();
        DynamicObject supplier = Host.record("bd_supplier", "number", "S001", "name", "华东供应商");
        // Each invoice is given this same one-line entry list, with isentrypay set to 2.
        List<Map<String, Object>> lines = List.of(Map.of("isentrypay", "2"));
        Object first = invoice("INV-001", "B", supplier, lines).getPkValue();
        Object second = invoice("INV-002", "A", supplier, lines).getPkValue();
        Object third = invoice("INV-003", "B", supplier, lines).getPkValue();

        ListView list = Host.openList("pur_invoice", null);
        System.out.println("列表行数：" + list.rows().size());
        list.selectRows(first, second, third);
        list.invokeOperation("confirm");
        list.shown.forEach(System.out::println);
    }

    private static DynamicObject invoice(String billno, String cfmstatus, DynamicObject supplier, List<Map<String, Object>> lines) {
        return Host.record("pur_invoice", "billno", billno, "billstatus", "C", "cfmstatus", cfmstatus, "origin", "1",
                "supplier", supplier, "entryentity1", lines);
    }
}

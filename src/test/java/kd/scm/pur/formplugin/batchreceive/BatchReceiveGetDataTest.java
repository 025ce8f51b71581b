/*
 * Tests BatchReceiveGetData.process. It loads the outbound bills matched by the context filter,
 * newest bill date first, and keeps only the entry rows whose order line can still be received. A
 * bill left with no such rows is dropped, while a bill whose rows name no order line stays as
 * loaded. The tests count a line as receivable when its order is audited "C", its line status is
 * "A", less than the basic quantity has been received, and any acceptance is on a goods business
 * type. With onlylookme "true", the order must also be created by the current user or assigned to
 * them through the operator.
 */
package kd.scm.pur.formplugin.batchreceive;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class BatchReceiveGetDataTest {

    @BeforeEach
    void setUp() {
        Fixture.start();
    }

    /**
     * Each order has billstatus C and one line with status A, a basic qty of 10 and `received`
     * already received. Change keys that start with "." go on the line without the dot; all others
     * go on the header.
     */
    private static void order(String entryId, int received, Object... changes) {
        List<Object> head = new ArrayList<>(List.of("billstatus", "C"));
        Map<String, Object> line = new HashMap<>(Map.of("poentryid", entryId, "entrystatus", "A",
                "basicqty", BigDecimal.TEN, "sumreceiptbaseqty", new BigDecimal(received)));
        for (int i = 0; i < changes.length; i += 2) {
            if (((String) changes[i]).startsWith(".")) {
                line.put(((String) changes[i]).substring(1), changes[i + 1]);
            } else {
                head.addAll(List.of(changes[i], changes[i + 1]));
            }
        }
        head.addAll(List.of("materialentry", List.of(line)));
        Host.record("pur_order", head.toArray());
    }

    /**
     * The bill date is `day` days after the epoch, and each id becomes one entry row; "" gives a
     * row with no order line.
     */
    private static void bill(String no, int day, String... entryIds) {
        Host.record("pur_saloutstock", "billno", no, "billdate", new Date(day * 86400000L), "materialentry",
                Arrays.stream(entryIds).map(id -> Map.of("poentryid", id)).toList());
    }

    /**
     * Runs the loader over bills numbered "D…" and renders each one as its bill number followed by
     * its row order-line ids, such as "D1[11]".
     */
    private static List<String> load(String onlylookme) {
        PurBatchReceiveContext context = new PurBatchReceiveContext("pur_saloutstock", "billno", Map.of("onlylookme", onlylookme), "1", null);
        context.setFilter(new QFilter("billno", "like", "D%"));
        new BatchReceiveGetData().process(context);
        return Arrays.stream(context.getDynamicObjects()).map(b -> b.getString("billno")
                + b.getDynamicObjectCollection("materialentry").stream().map(r -> r.getString("poentryid")).toList()).toList();
    }

    @Test
    void loadsBillsNewestFirstKeepingOnlyLinesTheirOrderCanStillReceive() {
        order("11", 4);
        order("12", 10);
        bill("D1", 1, "11", "12", "");
        bill("D2", 2, "12");
        bill("D3", 3, "11");
        // D3 (day 3) comes before D1 (day 1). D1 keeps only 11, dropping the 12 row and the row
        // with no order line. D2 is dropped because its only line is 12.
        assertEquals(List.of("D3[11]", "D1[11]"), load("false"));
    }

    @Test
    void closedOrdersAcceptanceOfNonGoodsAndOthersOrdersAreNotReceivable() {
        DynamicObject me = Host.record("bos_user", "number", "me"), other = Host.record("bos_user", "number", "other");
        Host.login((Long) me.getPkValue(), 0L);
        Object goods = Host.record("bd_biztype", "isgoods", true).getPkValue(), service = Host.record("bd_biztype", "isgoods", false).getPkValue();
        order("1", 0, "creator", me);
        // Order 2 is created by someone else but assigned to the logged-in user through its
        // operator, so it stays even with onlylookme "true".
        order("2", 0, "creator", other, "person", Host.record("bd_operator", "user", me));
        order("3", 0, "creator", other);
        order("4", 0, "creator", me, ".entrystatus", "B");
        order("5", 0, "creator", me, "billstatus", "D");
        order("6", 0, "creator", me, "businesstype", goods, ".acceptance", true);
        order("7", 0, "creator", me, "businesstype", service, ".acceptance", true);
        bill("D1", 1, "1", "2", "3", "4", "5", "6", "7");
        assertEquals(List.of("D1[1, 2, 6]"), load("true"));
        assertEquals(List.of("D1[1, 2, 3, 6]"), load("false"));
    }

    @Test
    void billsWithoutOrderLinesStayAsLoadedButNoReceivableLineLeavesNothing() {
        bill("D1", 1, "", "");
        // Both rows have no order line, so D1 is returned exactly as loaded.
        assertEquals(List.of("D1[, ]"), load("false"));
        bill("D2", 2, "9");
        assertEquals(List.of(), load("false"));
    }
}

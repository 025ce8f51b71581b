/*
 * Checks which pur_saloutstock bills pass the filter that BatchReceiveGetFilter builds for batch
 * receiving. Each test seeds bills with bill, which starts from a head and one entry row that meet
 * every condition and then overrides the chosen fields. receivable runs the filter through a
 * PurBatchReceiveContext and loads the bill numbers it matches. setUp must run first, because bill
 * reads the org and supplier that setUp stores.
 */
package kd.scm.pur.formplugin.batchreceive;

import static java.math.BigDecimal.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.formplugin.Fixture;

class BatchReceiveGetFilterTest {

    /**
     * Organisation returned by Fixture.start and a fresh supplier, both replaced before every
     * test; each seeded bill uses them unless a change overrides them.
     */
    DynamicObject org, sup;

    @BeforeEach
    void setUp() {
        org = Fixture.start();
        sup = Host.record("bd_supplier");
    }

    /**
     * Changes are key/value pairs. A key with a leading dot sets a field of the single entry row,
     * and any other key is appended to the head after the defaults. For example, ".qty", 5
     * replaces the row quantity, while "org", other adds a second org pair. An odd argument count
     * throws ArrayIndexOutOfBoundsException when the missing value is read.
     */
    private void bill(String no, Object... changes) {
        List<Object> head = new ArrayList<>(List.of("billno", no, "org", org, "supplier", sup, "logstatus", "A", "isinitial", "0",
                "billstatus", "C", "delidate", new Date()));
        // Baseline row: quantity ten with nothing received, rejected or stocked, and a single
        // blank space as both channel and auto-receive number.
        Map<String, Object> line = new HashMap<>(Map.of("entrystatus", "A", "qty", TEN, "sumreceiptqty", ZERO, "rejectqty", ZERO,
                "suminstockqty", ZERO, "jointdatachannelid", " ", "autorecbillno", " "));
        for (int i = 0; i < changes.length; i += 2) {
            String key = (String) changes[i];
            if (key.startsWith(".")) {
                line.put(key.substring(1), changes[i + 1]);
            } else {
                head.addAll(List.of(key, changes[i + 1]));
            }
        }
        // The entry collection is added last and holds exactly one row.
        head.addAll(List.of("materialentry", List.of(line)));
        Host.record("pur_saloutstock", head.toArray());
    }

    /**
     * The cache is copied into a HashMap, so callers may pass an immutable Map.of. Bill numbers
     * come back ordered by billno.
     */
    private static List<String> receivable(String isFirst, Object orderIds, Map<String, String> cache) {
        PurBatchReceiveContext context = new PurBatchReceiveContext("pur_saloutstock", "billno", new HashMap<>(cache), isFirst, orderIds);
        new BatchReceiveGetFilter().process(context);
        return Arrays.stream(BusinessDataServiceHelper.load("pur_saloutstock", "billno", new QFilter[] {context.getFilter()}, "billno"))
                .map(b -> b.getString("billno")).toList();
    }

    private static Date months(int n) {
        return DateUtil.addMonth(new Date(), n);
    }

    /**
     * D01 is the baseline, and each other bill breaks one condition. D06 has 8 received plus 2
     * rejected, which uses up its quantity of 10, and D07 has all 10 stocked, so neither has
     * anything left to receive. D09, three months back, and D10, two months ahead, fall outside
     * the date window used when the cache gives no dates.
     */
    @Test
    void filterKeepsAuditedOpenUnreceivedBillsOfTheSupplierInTheWindow() {
        bill("D01");
        bill("D02", "logstatus", "D");
        bill("D03", "isinitial", "1");
        bill("D04", "billstatus", "B");
        bill("D05", ".entrystatus", "B");
        bill("D06", ".sumreceiptqty", valueOf(8), ".rejectqty", valueOf(2));
        bill("D07", ".suminstockqty", TEN);
        bill("D08", "supplier", Host.record("bd_supplier"));
        bill("D09", "delidate", months(-3));
        bill("D10", "delidate", months(2));
        bill("D11", "org", Host.record("bos_org"));
        assertEquals(List.of("D01"), receivable("1", null, Map.of("supplier", String.valueOf(sup.getPkValue()))));
    }

    /**
     * The cache asks for the receiving org, the material and PO1, with delivery from four months
     * back to three months ahead. D3 to D5 each miss one of these, which leaves D2. D1, two months
     * ahead, is dropped until the cache maps pop, the key named by cacheKey, to 1.
     */
    @Test
    void givenDatesOrgMaterialOrderNoAndPopupNarrowOrWidenTheWindow() {
        DynamicObject mat = Host.record("bd_material");
        bill("D1", "delidate", months(2), "rcvorg", org, ".material", mat, ".pobillno", "PO1");
        bill("D2", "delidate", months(-3), "rcvorg", org, ".material", mat, ".pobillno", "PO1");
        bill("D3", "rcvorg", Host.record("bos_org"), ".material", mat, ".pobillno", "PO1");
        bill("D4", "rcvorg", org, ".pobillno", "PO1");
        bill("D5", "rcvorg", org, ".material", mat, ".pobillno", "PO2");
        Map<String, String> cache = new HashMap<>(Map.of("rcvorg", String.valueOf(org.getPkValue()), "material", String.valueOf(mat.getPkValue()),
                "pobillno", "PO1", "delidatefrom", DateUtil.getFormatStartDate(months(-4)), "delidate", DateUtil.getFormatEndDate(months(3)),
                "cacheKey", "pop"));
        assertEquals(List.of("D2"), receivable("1", null, cache));
        cache.put("pop", "1");
        assertEquals(List.of("D1", "D2"), receivable("1", null, cache));
    }

    @Test
    void autoReceiveChannelAndOrderIdsLimitTheLines() {
        Object channel = Host.record("pbd_scdatachannel", "isdefault", true).getPkValue();
        Host.record("scm_appparam", "paramid", "eae607fb000143ac", "isautoreceive", true);
        bill("D1", ".pobillid", "7", ".autorecbillno", "");
        bill("D2", ".pobillid", "7", ".jointdatachannelid", String.valueOf(channel));
        bill("D3", ".pobillid", "7", ".jointdatachannelid", "99");
        bill("D4", ".pobillid", "7", ".autorecbillno", "AR1");
        bill("D5", ".pobillid", "8");
        // Order ids arrive as a URL-encoded JSON array.
        String ids = URLEncoder.encode("[7]", StandardCharsets.UTF_8);
        // With isFirst set to 0, the order ids exclude D5. Of the remaining rows only D1, with a
        // blank channel, and D2, on the default channel, pass; D4 already has an auto-receive
        // number.
        assertEquals(List.of("D1", "D2"), receivable("0", ids, Map.of()));
        // With isFirst set to 1, the order ids no longer apply, so D5 returns, while D3 and D4
        // stay out.
        assertEquals(List.of("D1", "D2", "D5"), receivable("1", ids, Map.of()));
        // A jointchanneldata entry replaces the default channel with 99, so D3 passes instead of
        // D2.
        assertEquals(List.of("D1", "D3"), receivable("0", ids, Map.of("jointchanneldata", "99")));
    }
}

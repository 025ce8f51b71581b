/*
 * Exercises the pur_invoice bill form through Host. It covers button and field visibility for
 * integration channels and e-commerce orders, opening the invoice file, guards on confirm,
 * payables and reimbursement, pushing to payables, log queries, rule selection on confirm, and the
 * reimbursement lock. setUp gives each test a fresh supplier and routes generateap into ops so
 * that calls can be checked without running the operation.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.common.util.MutexUtil;

class PurInvoiceEditPluginTest {

    /**
     * One entry per generateap call: the key array, the ruleMap variable, then the batch size.
     */
    private final List<String> ops = new ArrayList<>();
    /**
     * Read by bill on each call; one test reassigns it so that later bills use another supplier.
     */
    private DynamicObject sup;

    @BeforeEach
    void setUp() {
        Fixture.start();
        sup = Host.record("bd_supplier", "number", "S1");
        // The handler only records the call and returns a default result.
        Host.onOperation("generateap", (e, pks, o) -> {
            ops.add(Arrays.toString(pks) + o.getVariableValue("ruleMap") + "/" + o.getVariableValue("batchop_batchsize"));
            return new OperationResult();
        });
    }

    /**
     * Wraps one entry row built from pairs into the list form that entry fields take.
     */
    private static List<Map<String, Object>> line(Object... kv) {
        return List.of(Fixture.map(kv));
    }

    /**
     * Creates a purchase order whose business type has the given isgoods flag and returns its key
     * as a string, the form pobillid1 holds.
     */
    private static String po(boolean goods) {
        return String.valueOf(Host.record("pur_order", "businesstype", Host.record("bd_biztype", "isgoods", goods)).getPkValue());
    }

    private FormView bill(Object... more) {
        // The defaults give an audited (C), signed (B) bill I1 for sup; the extra pairs are
        // appended after them.
        List<Object> kv = new ArrayList<>(List.of("billno", "I1", "billstatus", "C", "cfmstatus", "B", "supplier", sup));
        kv.addAll(Arrays.asList(more));
        // Only when the caller gave no entryentity1 is a non-goods order line with isentrypay 2
        // added.
        if (!kv.contains("entryentity1")) {
            kv.addAll(List.of("entryentity1", line("isentrypay", "2", "pobillid1", po(false))));
        }
        return Host.openBill("pur_invoice", Host.record("pur_invoice", kv.toArray()).getPkValue(), null);
    }

    @Test
    void showsIntegrationButtonsEcInvoiceStateAndJdFields() {
        FormView v = bill();
        // With no data channel, payables push is visible and confirm is hidden.
        assertTrue(v.isVisible("bar_itemap") && !v.isVisible("bar_confirm") && v.isVisible("checkbillno"));
        Host.record("pbd_scdatachannel", "isdefault", true, "connecterp", "0");
        Host.record("scm_appparam", "paramid", "mal", "openedemal", "suning");
        // The default channel with connecterp 0, plus the app parameter that names this order's
        // platform, swaps the buttons and copies the order's invoice state and result onto the
        // bill.
        Object eo = Host.record("mal_ecorder", "platform", "suning", "invoicestate", "1", "invoiceresult", "已开票").getPkValue();
        v = bill("entryentity1", line("ecorder", eo.toString()));
        assertTrue(!v.isVisible("bar_itemap") && v.isVisible("bar_confirm") && !v.isVisible("entrychildorderid"));
        assertEquals("1/已开票", v.getModel().getValue("ecinvoicestate") + "/" + v.getModel().getValue("ecinvoiceresult"));
        Object jd = Host.record("mal_ecorder", "platform", "jd").getPkValue();
        // The new supplier stays in sup for the rest of this test, so the next bill uses it
        // together with an entryjdorder line.
        sup = Host.record("bd_supplier", "id", 486095512240421888L, "number", "JD");
        v = bill("entryentity1", line("entryjdorder", jd));
        assertFalse(v.isVisible("checkbillno") || v.isVisible("ecinvoicestate") || v.isVisible("entrychildorderid"));
    }

    @Test
    void viewsInvoiceFileOnlyFromWebAddress() {
        FormView v = bill("invaddress", "http://x/a.pdf");
        v.clickItem("bar_viewinvoice");
        // Without an http scheme the address is refused, so only the first click yields a url.
        v.getModel().setValue("invaddress", "x/a.pdf");
        v.clickItem("bar_viewinvoice");
        assertEquals(List.of("url: http://x/a.pdf", "tip: 发票下载地址为空或无效，不能下载浏览。"), v.shown);
    }

    @Test
    void checksGoodsTypeSignAndPushBeforeOperations() {
        FormView v = bill();
        // A non-goods bill may not create a reimbursement.
        v.clickItem("generate_reimburse");
        // A goods bill with isentrypay 1 and cfmstatus A fails the non-goods check for both
        // payables buttons. For reimbursement it reports both the downstream and the sign checks.
        FormView goods = bill("entryentity1", line("isentrypay", "1", "pobillid1", po(true)), "cfmstatus", "A");
        for (String item : List.of("bar_confirm", "bar_itemap", "generate_reimburse")) {
            goods.clickItem(item);
        }
        assertEquals(List.of("tip: 业务类型为商品类采购才能生成对公报销单。"), v.shown);
        assertEquals(List.of("tip: 业务类型为非商品类采购才能生成应付。", "tip: 业务类型为非商品类采购才能生成应付。",
                "message: 单据已生成下游单据。", "message: 签收状态为已签收才能生成下游单据。"), goods.shown);
        // None of the refused clicks may create a reimbursement bill.
        assertEquals(0, QueryServiceHelper.query("er_publicreimbursebill", "id", null).size());
    }

    @Test
    void pushesToPayablesThroughIntegrationOnce() {
        // The first push makes an ap_finapbill carrying the billno, sumtaxamount as pricetaxtotal,
        // and the supplier. The second push only reports that a downstream bill exists.
        FormView v = bill("sumtaxamount", 113);
        v.clickItem("bar_itemap");
        v.clickItem("bar_itemap");
        assertEquals(List.of("message: 单据已生成下游单据。"), v.shown);
        DynamicObject ap = QueryServiceHelper.queryOne("ap_finapbill", "sourcebillno,pricetaxtotal,supplier", null);
        assertEquals("I1/113/" + sup.getPkValue(), ap.get("sourcebillno") + "/" + ap.get("pricetaxtotal") + "/" + ap.get("supplier"));
    }

    @Test
    void logQueryOpensLogisticsForJdOrderElseLogForm() {
        // An entryjdorder line sends the log query to pbd_logistics with the order number; without
        // one, pur_invlogquery gets this bill's key.
        Object jd = Host.record("mal_ecorder", "number", "JD-9", "platform", "jd", "supplier", sup).getPkValue();
        FormView v = bill("entryentity1", line("entryjdorder", jd));
        v.clickItem("bar_logquery");
        assertEquals(Map.of("ecChildOrderids", List.of("JD-9"), "LOGISTICS_TYPE", "invoice", "platform", "jd"),
                v.child("pbd_logistics").getFormShowParameter().getCustomParams());
        v = bill();
        v.clickItem("bar_logquery");
        assertEquals(Map.of("pkidcoll", List.of(v.getModel().getDataEntity().getPkValue()), "ENTRY_KEY", "pur_invoice"),
                v.child("pur_invlogquery").getFormShowParameter().getCustomParams());
    }

    @Test
    void confirmGeneratesPayablesDirectlyOrThroughRulePicker() {
        FormView v = bill();
        v.clickItem("bar_confirm");
        // With no conversion rules at all, confirm stops with a message.
        assertEquals(List.of("message: 很抱歉，没有查询到可用的转换规则。"), v.shown);
        for (String[] r : new String[][] {{"pur_receipt", "R1"}, {"pur_instock", "R2"}}) {
            // Each rule is paired with a pur_check named after it, whose line holds the rule's
            // source type.
            Host.record("botp_convertrule", "number", r[1], "name", r[1], "source", r[0], "target", "otherbill", "enabled", true);
            Host.record("pur_check", "billno", r[1], "materialentry", line("srcbilltype", r[0]));
        }
        // A single check bill gives a single source type, so generateap runs at once with ruleMap
        // {"receipt":"R1"} and batch size 1.
        v = bill("checkbillno", "R1");
        Object pk = v.getModel().getDataEntity().getPkValue();
        v.clickItem("bar_confirm");
        // The header and line checks point at two source types, so confirm opens check_botp_list
        // with this bill's key in pkstr1.
        v = bill("checkbillno", "R1", "entryentity1", line("checkbillno1", "R2", "pobillid1", po(false)));
        v.clickItem("bar_confirm");
        FormView picker = v.child("check_botp_list");
        assertEquals(v.getModel().getDataEntity().getPkValue().toString(), picker.getFormShowParameter().getCustomParams().get("pkstr1"));
        // Returning rule1 and closing the picker runs generateap for this bill with the chosen
        // receipt rule.
        picker.returnDataToParent(Map.of("rule1", "R1"));
        picker.close();
        Object pk2 = v.getModel().getDataEntity().getPkValue();
        assertEquals(List.of("[" + pk + "]{\"receipt\":\"R1\"}/1", "[" + pk2 + "]{\"receipt\":\"R1\"}/1"), ops);
    }

    @Test
    void reimbursementHoldsLockUntilTargetCloses() {
        FormView v = bill("entryentity1", line("pobillid1", po(true)));
        String id = v.getModel().getDataEntity().getPkValue().toString();
        // Holding the lock before the click makes the plugin refuse with an error.
        MutexUtil.request(id, "pur_invoice", "generatereimburse");
        v.clickItem("generate_reimburse");
        assertEquals(List.of("error: 单据正在生成对公报销单，请稍后执行。"), v.shown);
        MutexUtil.release(id, "pur_invoice", "generatereimburse");
        v.clickItem("generate_reimburse");
        Object er = QueryServiceHelper.queryOne("er_publicreimbursebill", "id", null).get("id");
        BillShowParameter p = (BillShowParameter) v.shownForms.get(0);
        assertEquals("er_publicreimbursebill:" + er + ":EDIT", p.getFormId() + ":" + p.getPkId() + ":" + p.getStatus());
        // The opened reimbursement bill keeps the lock, so requests fail until that form closes.
        assertFalse(MutexUtil.request(id, "pur_invoice", "generatereimburse"));
        v.child("er_publicreimbursebill").close();
        assertTrue(MutexUtil.request(id, "pur_invoice", "generatereimburse"));
    }
}

/*
 * Exercises the pur_invoice list through Host. It covers which bills are listed, which buttons
 * show for each integration config and data channel, and the hyperlinks to check bills. It also
 * checks confirm, which picks conversion rules directly or through check_botp_list, the guards
 * before pushing, log queries, reimbursement locking, and batch sign summaries. setUp routes
 * generateap and cq_confirm into ops, and every invoice is created for the fresh supplier in sup.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.scm.common.util.MutexUtil;

class PurInvoiceListPluginTest {

    /**
     * One entry per operation: the key, the selected keys, ruleMap (or an empty string when it is
     * unset), then the batch size.
     */
    private final List<String> ops = new ArrayList<>();
    private DynamicObject sup;

    @BeforeEach
    void setUp() {
        Fixture.start();
        sup = Host.record("bd_supplier", "number", "S1");
        for (String key : List.of("generateap", "cq_confirm")) {
            Host.onOperation(key, (e, pks, o) -> {
                ops.add(key + Arrays.toString(pks) + o.getVariableValue("ruleMap", "") + "/" + o.getVariableValue("batchop_batchsize"));
                return new OperationResult();
            });
        }
    }

    private Object inv(String billno, Object... more) {
        // The defaults give an audited (C), signed (B), origin 1 invoice for sup; the extra pairs
        // follow them.
        List<Object> kv = new ArrayList<>(List.of("billno", billno, "billstatus", "C", "cfmstatus", "B", "origin", "1", "supplier", sup));
        kv.addAll(Arrays.asList(more));
        return Host.record("pur_invoice", kv.toArray()).getPkValue();
    }

    static List<Map<String, Object>> line(Object... kv) {
        return List.of(Fixture.map(kv));
    }

    /**
     * Opens the list with no parameters and selects the given keys; an empty array selects
     * nothing.
     */
    private static ListView list(Object... selected) {
        ListView l = Host.openList("pur_invoice", null);
        l.selectRows(selected);
        return l;
    }

    /**
     * Creates an enabled rule from src to otherbill, and a pur_check named CK plus the number
     * whose line has that source type; an invoice links to the rule by putting that check name in
     * checkbillno.
     */
    private static void rule(String src, String number) {
        Host.record("botp_convertrule", "number", number, "name", number, "source", src, "target", "otherbill", "enabled", true);
        Host.record("pur_check", "billno", "CK" + number, "materialentry", line("srcbilltype", src));
    }

    /**
     * Creates a purchase order with a business type of the given goods flag and returns its key as
     * a string for pobillid1.
     */
    static Object po(boolean goods) {
        return String.valueOf(Host.record("pur_order", "businesstype", Host.record("bd_biztype", "isgoods", goods)).getPkValue());
    }

    @Test
    void listsAuditedOwnBillsAndAllOriginTwoWithButtonOfConfig() {
        Object a = inv("I1");
        inv("I2", "billstatus", "A");
        Object c = inv("I3", "billstatus", "A", "origin", "2");
        inv("I4", "supplier", null);
        ListView l = list();
        // I2 (origin 1, status A) and I4 (no supplier) are left out, while origin 2 I3 shows even
        // in status A.
        assertEquals(List.of(a, c), l.rows().stream().map(DynamicObject::getPkValue).toList());
        assertTrue(l.isVisible("bar_cq_confirm") && !l.isVisible("tblconfirm"));
        // An enabled scm_apiconfig row swaps which confirm button is visible.
        Host.record("scm_apiconfig", "type", "eas", "enable", true);
        l = list();
        assertTrue(!l.isVisible("bar_cq_confirm") && l.isVisible("tblconfirm"));
    }

    @Test
    void integrationButtonsFollowDefaultAndSelectedChannel() {
        Object own = Host.record("pbd_scdatachannel", "isdefault", true, "connecterp", "0").getPkValue();
        Object eas = Host.record("pbd_scdatachannel", "connecterp", "eas").getPkValue();
        Object a = inv("I1", "materialentry", line("jointdatachannelid", eas.toString()));
        Object b = inv("I2", "materialentry", line("jointdatachannelid", own.toString()));
        ListView l = list();
        assertTrue(l.isVisible("tb_confirm") && !l.isVisible("tb_itemap"));
        l.clickRows(a);
        // Clicking a row whose line uses the non-default channel shows tb_itemap instead of
        // tb_confirm.
        assertTrue(!l.isVisible("tb_confirm") && l.isVisible("tb_itemap"));
        l.clickRows(a, b);
        // Rows on different channels hide both buttons and give a tip.
        assertTrue(!l.isVisible("tb_confirm") && !l.isVisible("tb_itemap"));
        assertEquals(List.of("tip: 集成系统相同，才能同时生成应付，请重新选择。"), l.shown);
    }

    @Test
    void checkBillOpensFromEntryAndHeaderHyperlinks() {
        Object ck = Host.record("pur_check", "billno", "CK1").getPkValue();
        inv("I1", "checkbillno", "CK1", "entryentity1", line("checkbillno1", "CK1"));
        Object b = inv("I2", "checkbillno", "CK9");
        ListView l = list();
        l.clickEntryHyperLink("checkbillno1", 0);
        l.clickHyperLink("checkbillno", 0);
        // The second row's check CK9 doesn't exist, so its header link opens the invoice itself in
        // view mode.
        l.clickHyperLink("checkbillno", 1);
        assertEquals(List.of("pur_check:" + ck + ":VIEW", "pur_check:" + ck + ":VIEW", "pur_invoice:" + b + ":VIEW"), forms(l));
    }

    /**
     * Lists each form the view has shown as formId, with the key and status added for bills, for
     * example pur_check:<pk>:VIEW.
     */
    static List<String> forms(FormView v) {
        return v.shownForms.stream().map(p -> p.getFormId() + (p instanceof BillShowParameter
                ? ":" + ((BillShowParameter) p).getPkId() + ":" + p.getStatus() : "")).toList();
    }

    @Test
    void confirmGeneratesPayablesWithTheOnlyRuleAndBatchSizes() {
        rule("pur_receipt", "R1");
        Object a = inv("I1", "checkbillno", "CKR1", "entryentity1", line("isentrypay", "2"));
        ListView l = list(a);
        l.clickItem("tblconfirm");
        l.clickItem("bar_cq_confirm");
        // One matching rule runs generateap without a picker, while cq_confirm runs with no
        // ruleMap and a batch size of 5.
        assertEquals(List.of("generateap[" + a + "]{\"receipt\":\"R1\"}/1", "cq_confirm[" + a + "]/5"), ops);
        assertEquals(List.of(), l.shown);
    }

    @Test
    void confirmPicksOneOfSeveralRulesAndIgnoresReturnRuleWithoutXk() {
        rule("pur_receipt", "R1");
        rule("pur_instock", "R2");
        Object a = inv("I1", "checkbillno", "CKR1", "entryentity1", line("isentrypay", "2"));
        Object b = inv("I2", "checkbillno", "CKR2", "entryentity1", line("isentrypay", "2"));
        ListView l = list(a, b);
        l.clickItem("tblconfirm");
        FormView picker = l.child("check_botp_list");
        Map<String, Object> p = picker.getFormShowParameter().getCustomParams();
        // The picker receives the selected keys, comma-joined in selection order, and the
        // candidate rules.
        assertEquals(a + "," + b, p.get("pkstr"));
        assertEquals("R1", ((List<Map<String, Object>>) p.get("rules1")).get(0).get("number"));
        // Closing the picker without returning data runs nothing.
        picker.close();
        assertEquals(List.of(), ops);
        l.clickItem("tblconfirm");
        picker = l.child("check_botp_list");
        picker.returnDataToParent(Map.of("rule", "R2", "rule11", "R3", "pkstr", a + "," + b));
        picker.close();
        // Only the returned rule R2 reaches ruleMap under instock; R3, returned as rule11, is left
        // out.
        assertEquals(List.of("generateap[" + a + ", " + b + "]{\"instock\":\"R2\"}/1"), ops);
    }

    @Test
    void confirmRunsReturnRuleOnlyWithXkAndSkipsRulesForWriteOff() {
        rule("pur_return", "R3");
        Object a = inv("I1", "checkbillno", "CKR3", "entryentity1", line("isentrypay", "2"));
        // With only a pur_return rule and no xkscm config, confirm runs nothing.
        list(a).clickItem("tblconfirm");
        assertEquals(List.of(), ops);
        Host.record("scm_apiconfig", "type", "xkscm", "enable", true);
        list(a).clickItem("tblconfirm");
        Host.record("scm_apiconfig", "type", "easscm", "enable", true);
        // With another api config and writeoffkey Y, generateap runs with an empty ruleMap.
        Host.record("pur_updateparamconfig", "paramkey", "writeoffkey", "paramvalue", "Y");
        list(a).clickItem("tblconfirm");
        assertEquals(List.of("generateap[" + a + "]{\"instockreturn\":\"R3\"}/1", "generateap[" + a + "]{}/1"), ops);
    }

    @Test
    void confirmStopsOnSelectionStatusSourceRulesAndGoodsOrders() {
        Object a = inv("I1", "entryentity1", line("isentrypay", "1"));
        Object b = inv("I2", "cfmstatus", "A");
        Object c = inv("I3", "billstatus", "A", "origin", "2");
        Object d = inv("I4", "entryentity1", line("pobillid1", po(true)));
        Object e = inv("I5", "entryentity1", line("isentrypay", "2"), "materialentry", line("qty", 1));
        Object f = inv("I6", "entryentity1", line("isentrypay", "2"));
        Object g = inv("I7", "materialentry", line("qty", 1));
        String status = "单据I1已生成下游单据。\n单据I2，签收状态不是已签收，不能生成下游单据。\n单据I3，单据状态不是已审核，不能签收。\n";
        List<String> shown = new ArrayList<>();
        // The selections tried, in order, are: none; three bills each failing a different check; a
        // goods order; e and f, whose sources differ because e also has a material line; f and g,
        // likewise; and f alone, for which no rule exists.
        for (Object[] pks : new Object[][] {{}, {a, b, c}, {d}, {e, f}, {f, g}, {f}}) {
            ListView l = list(pks);
            l.clickItem("tblconfirm");
            shown.addAll(l.shown);
        }
        // For a, b and c the message and its detail both hold the same per-bill lines, joined by
        // the separator.
        assertEquals(List.of("message: 请选中一条数据，否则无法下推。", "message: " + status + " | " + status,
                "error: 单据I4，业务类型为非商品类采购才能生成应付。", "message: 来源单据不一样，无法生成应付。",
                "message: 来源单据不一样，无法生成应付。", "message: 很抱歉，没有查询到可用的转换规则。"), shown);
        assertEquals(List.of(), ops);
    }

    @Test
    void logQueryOpensLogisticsOrLogFormForOneInvoice() {
        Object eo = Host.record("mal_ecorder", "platform", "jd", "supplier", sup, "suborderid", "SUB1").getPkValue();
        Object a = inv("I1", "entryentity1", line("ecorder", eo.toString()));
        Object b = inv("I2");
        ListView l = list(a, b);
        l.clickItem("tbllogquery");
        // The log query accepts at most one selected row.
        assertEquals(List.of("tip: 只能同时查询一条数据的物流信息，请重试。"), l.shown);
        l.selectRows(a);
        l.clickItem("tbllogquery");
        // For an ecorder line the logistics form receives the order's suborderid, not its number.
        assertEquals(Map.of("ecChildOrderids", List.of("SUB1"), "LOGISTICS_TYPE", "invoice", "platform", "jd"),
                l.child("pbd_logistics").getFormShowParameter().getCustomParams());
        l.selectRows(b);
        l.clickItem("tbllogquery");
        assertEquals(Map.of("pkidcoll", List.of(b), "ENTRY_KEY", "pur_invoice"), l.child("pur_invlogquery").getFormShowParameter().getCustomParams());
        l.selectRows();
        l.clickItem("tbllogquery");
        // The first shown form is the logistics form; the log form opens for b and again with
        // nothing selected.
        assertEquals(List.of("pur_invlogquery", "pur_invlogquery"), forms(l).subList(1, 3));
    }

    @Test
    void reimbursementLocksSelectionUntilTargetClosesAndRefusesLockedBill() {
        Object a = inv("I1", "sumtaxamount", new BigDecimal(30), "entryentity1",
                List.of(Fixture.map("isentrypay", "2", "pobillid1", po(true)), Fixture.map("pobillid1", po(true))));
        Object b = inv("I2", "sumtaxamount", BigDecimal.TEN, "entryentity1", line("pobillid1", po(true)));
        Object c = inv("I3", "entryentity1", line("pobillid1", po(true)));
        Object d = inv("I4", "entryentity1", line("pobillid1", po(false)));
        Object e = inv("I5", "cfmstatus", "A");
        Object h = inv("I6", "entryentity1", line("pobillid1", po(true)));
        ListView l = list(a, b);
        l.clickItem("generate_reimburse");
        ListView er = (ListView) l.child("er_publicreimbursebill");
        assertEquals(2, er.rows().size());
        assertEquals(List.of(), l.shown);
        assertEquals(List.of("I1=30", "I2=10"), QueryServiceHelper.query("er_publicreimbursebill", "sourcebillno,amount", null).stream()
                .map(r -> r.getString("sourcebillno") + "=" + r.getBigDecimal("amount")).toList());
        assertEquals(List.of("1", "1", "1"), QueryServiceHelper.query("pur_invoice", "entryentity1.isentrypay",
                new QFilter("id", "in", List.of(a, b)).toArray()).stream().map(r -> r.getString("entryentity1.isentrypay")).toList());
        // While the reimbursement list is open, the selected bills stay locked.
        assertFalse(MutexUtil.request(b.toString(), "pur_invoice", "generatereimburse"));
        er.close();
        // The test now holds c's lock itself, so the next click on c is refused.
        assertTrue(MutexUtil.request(c.toString(), "pur_invoice", "generatereimburse"));
        // Then d (non-goods), e (unsigned) and an empty selection each give their own tip.
        for (Object[] pks : new Object[][] {{c}, {d}, {e}, {}}) {
            l.selectRows(pks);
            l.clickItem("generate_reimburse");
        }
        assertEquals(List.of("error: 单据正在生成对公报销单，请稍后执行。", "tip: 业务类型为商品类采购才能生成对公报销单。",
                "tip: 请选择已审核、已签收且未生成下游单据的发票签收单进行操作。", "tip: 请选中一条数据，否则无法下推。"), l.shown);
        assertTrue(MutexUtil.release(c.toString(), "pur_invoice", "generatereimburse"));
        l.selectRows(c);
        l.clickItem("generate_reimburse");
        assertEquals(3, QueryServiceHelper.query("er_publicreimbursebill", "id", null).size());
        // The first shown form is the list from the two-bill run; a single bill opens its
        // reimbursement in edit mode.
        assertTrue(forms(l).get(1).matches("er_publicreimbursebill:\\d+:EDIT"));
        l.selectRows(h);
        l.clickItem("generate_reimburse");
        // Closing the list releases the locks still held for c and h.
        l.close();
        assertTrue(MutexUtil.request(c.toString(), "pur_invoice", "generatereimburse"));
        assertTrue(MutexUtil.request(h.toString(), "pur_invoice", "generatereimburse"));
    }

    @Test
    void partlyFailedBatchSignShowsSummary() {
        // In these cases the failure count equals the number of lines in the message, so two lines
        // out of four bills leave two successes.
        Host.onOperation("confirminvoice", (e, pks, o) -> failed("I2 失败\nI3 失败", false));
        Host.onOperation("unsubmit", (e, pks, o) -> failed("I3 失败", false));
        ListView l = list(inv("I1"), inv("I2"), inv("I3"), inv("I4"));
        l.clickItem("tblconfirminvoice");
        l.clickItem("tbl_unconfirminvoice");
        // A result with a validation error shows its message as is, without the summary.
        Host.onOperation("confirminvoice", (e, pks, o) -> failed("校验失败", true));
        l.clickItem("tblconfirminvoice");
        assertEquals(List.of("message: 共4张单据，发票签收成功2张，失败2张。 | I2 失败\nI3 失败",
                "message: 共4张单据，撤销签收成功3张，失败1张。 | I3 失败", "message: 校验失败"), l.shown);
    }

    /**
     * Builds an unsuccessful result with the given message and, when validation is true, adds one
     * validation error.
     */
    private static OperationResult failed(String message, boolean validation) {
        OperationResult r = new OperationResult();
        r.setSuccess(false);
        r.setMessage(message);
        if (validation) {
            r.getValidateResult().getValidateErrors().add(new ValidateResult());
        }
        return r;
    }

    @Test
    void logInfoAndInvoiceFileFromToolbar() {
        Object a = inv("I1", "invaddress", "https://x/a.pdf");
        Object b = inv("I2", "invaddress", "ftp://x/b.pdf");
        ListView l = list(a);
        l.clickItem("tblloginput");
        l.clickItem("tblviewinvoice");
        l.selectRows(b);
        // Only an http or https address opens; ftp gets the invalid-address tip.
        l.clickItem("tblviewinvoice");
        l.selectRows();
        l.clickItem("tblviewinvoice");
        assertEquals(List.of("url: https://x/a.pdf", "tip: 发票下载地址为空或无效，不能下载浏览。", "tip: 请选择一条数据。"), l.shown);
        FormShowParameter log = l.child("pur_invloginfo").getFormShowParameter();
        assertEquals(List.of(a), log.getCustomParams().get("pkidcoll"));
        // The log info form receives the selected key and opens non-modal.
        assertEquals("NonModal", log.getOpenStyle().getShowType().name());
    }
}

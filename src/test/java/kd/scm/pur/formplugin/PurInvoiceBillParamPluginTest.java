/*
 * The pur_invoice_billparam form's apbillbotprule combo offers only enabled conversion rules from
 * im_purinbill to ap_finapbill. Each item has the rule number as its value and the rule name as
 * its caption.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.standin.Host;

class PurInvoiceBillParamPluginTest {

    @Test
    void payableRuleComboListsEnabledInboundToPayableRules() {
        Fixture.start();
        Host.record("botp_convertrule", "number", "R1", "name", "入库生成应付", "source", "im_purinbill", "target", "ap_finapbill", "enabled", true);
        Host.record("botp_convertrule", "number", "R2", "name", "停用", "source", "im_purinbill", "target", "ap_finapbill", "enabled", false);
        Host.record("botp_convertrule", "number", "R3", "name", "其他", "source", "pur_receipt", "target", "ap_finapbill", "enabled", true);
        ComboEdit combo = Host.openForm("pur_invoice_billparam", null).getControl("apbillbotprule");
        // R2 is excluded because it is disabled, and R3 because its source is pur_receipt.
        assertEquals(List.of("R1 入库生成应付"), combo.getComboItems().stream().map(i -> i.getValue() + " " + i.getCaption()).toList());
    }
}

/*
 * Checks the message shown after the unconfirm button is clicked on pur_accept_apply, with the
 * operation stubbed to return a chosen result.
 */
package kd.scm.pur.formplugin.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurAcceptApplyEditPluginTest {

    /**
     * Registers a stub that returns the given success flag and a fixed message, and adds one row
     * error on the first primary key when rowError is set. It then opens a saved bill and clicks
     * the button.
     */
    static FormView unconfirm(boolean success, boolean rowError) {
        Fixture.start();
        Host.onOperation("acceptapplyunconfirm", (e, pks, o) -> {
            OperationResult r = new OperationResult();
            r.setSuccess(success);
            r.setMessage("已生成下游单据");
            if (rowError) {
                r.getAllErrorInfo().add(new OperateErrorInfo(pks[0], "行错误"));
            }
            return r;
        });
        FormView v = Host.openBill("pur_accept_apply", Host.record("pur_accept_apply").getPkValue(), Fixture.map());
        v.clickItem("bar_acceptapplyunconfirm");
        return v;
    }

    @Test
    void failedUnconfirmShowsItsMessageUnderTitle() {
        // A failure without row errors is shown under the failure title, joined to the message by
        // " | ".
        assertEquals(List.of("message: 撤销申请失败 | 已生成下游单据"), unconfirm(false, false).shown);
    }

    @Test
    void rowErrorsOrSuccessLeftToPlatform() {
        // When there are row errors, or on success, only the operation's own message appears.
        assertEquals(List.of("message: 已生成下游单据"), unconfirm(false, true).shown);
        assertEquals(List.of("message: 已生成下游单据"), unconfirm(true, false).shown);
    }
}

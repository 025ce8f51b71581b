/*
 * Exercises the acceptance-application list. Only rows with tarbilltype 2 are listed, and the
 * revoke button tblacceptapplyunconfirm reports the result of the acceptapplyunconfirm operation.
 * The failing helper registers a handler on Host that returns a failed result carrying a chosen
 * number of per-bill errors, so each click runs against whichever handler was registered most
 * recently.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.scm.pur.formplugin.Fixture;

class PurAcceptApplyListPluginTest {

    /**
     * Registers a failed acceptapplyunconfirm result with one error for each of the first errors
     * selected keys; errors must not exceed pks.length or pks[i] goes out of bounds.
     */
    private static void failing(int errors) {
        Host.onOperation("acceptapplyunconfirm", (e, pks, o) -> {
            OperationResult r = new OperationResult();
            r.setBillCount(pks.length);
            r.setSuccess(false);
            r.setMessage("平台提示");
            for (int i = 0; i < errors; i++) {
                r.getAllErrorInfo().add(new OperateErrorInfo(pks[i], "第" + i + "张已验收"));
            }
            return r;
        });
    }

    @Test
    void listsApplicationsAndJoinsTheErrorsOfAPartlyFailedRevoke() {
        Fixture.start();
        Object a1 = Host.record("pur_accept_apply", "billno", "A1", "tarbilltype", "2", "origin", "2").getPkValue();
        Object a2 = Host.record("pur_accept_apply", "billno", "A2", "tarbilltype", "2", "origin", "2").getPkValue();
        Host.record("pur_accept_apply", "billno", "A3", "tarbilltype", "1", "origin", "2");
        ListView list = Host.openList("pur_accept_apply", null);
        // A3 has tarbilltype 1 and is filtered out, so only A1 and A2 are listed, in creation
        // order.
        assertEquals(List.of(a1, a2), list.rows().stream().map(r -> r.getPkValue()).toList());
        list.selectRows(a1, a2);
        failing(1);
        list.clickItem("tblacceptapplyunconfirm");
        // With one error out of two bills, the list shows the revoke-failure title joined to the
        // error text, and the error line ends in the platform line separator.
        assertEquals(List.of("message: 撤销申请失败 | 第0张已验收" + System.lineSeparator()), list.shown);
        list.shown.clear();
        // With both bills failing, the list shows the result's platform message instead of the
        // joined errors.
        failing(2);
        list.clickItem("tblacceptapplyunconfirm");
        assertEquals(List.of("message: 平台提示"), list.shown);
    }
}

/*
 * Handles the "acceptapplyunconfirm" operation when it fails without any error or validation
 * entries. In that case it hides the platform's default result message and shows a dialog instead,
 * with a localized failure title and the operation result's own message as the detail.
 */
package kd.scm.pur.formplugin.edit;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;

public class PurAcceptApplyEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only this operation key is handled, so every other operation keeps the platform's
        // default result display.
        if ("acceptapplyunconfirm".equals(operateKey)) {
            if (null != args.getOperationResult() && !args.getOperationResult().isSuccess()) {
                OperationResult operationResult = args.getOperationResult();
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                // When the result carries error or validation entries, the platform's own display
                // of them is left alone and no dialog is added.
                if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                    // The default message is suppressed so that the same failure is not reported
                    // twice.
                    operationResult.setShowMessage(false);
                    String message = operationResult.getMessage();
                    this.getView().showMessage(ResManager.loadKDString("撤销申请失败",
                            "PurAcceptApplyEditPlugin_1",
                            "scm-pur-formplugin"), message, MessageTypes.Default);
                }
            }
        }
    }
}

/*
 * Restricts this purchase list to records whose tarbilltype is "2", and after a failed
 * "acceptapplyunconfirm" operation it may replace the platform's own failure message with one
 * dialog. setFilter appends its condition to the filters the parent has already built.
 * afterDoOperation acts only when a result exists and reports failure, and picks its message
 * source by comparing the bill count with the number of error entries.
 */
package kd.scm.pur.formplugin.list;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pur.formplugin.PurCoreListPlugin;

public final class PurAcceptApplyListPlugin extends PurCoreListPlugin {

    /**
     * 列表只查询tarbilltype为2的单据
     * @param e SetFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterArrayList = e.getQFilters();
        // The value is compared as the string "2".
        QFilter qf = new QFilter("tarbilltype", QCP.equals, "2");
        filterArrayList.add(qf);
    }

    /**
     * 撤销申请失败时汇总错误信息并提示
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("acceptapplyunconfirm".equals(operateKey)) {
            if (null != args.getOperationResult()) {
                if (args.getOperationResult().isSuccess() == false) {
                    OperationResult operationResult = args.getOperationResult();
                    int billCount = operationResult.getBillCount();
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    // Applies when fewer error entries exist than bills processed, e.g. 3 bills
                    // with 1 error entry; each entry's message goes on its own line. When the
                    // error count equals or exceeds the bill count, neither branch runs and the
                    // default message is shown.
                    if (allErrorOrValidateInfo != null && billCount > allErrorOrValidateInfo.size()) {
                        StringBuilder messageError = new StringBuilder();
                        // Turns off the platform's own message so that only the dialog below
                        // appears.
                        operationResult.setShowMessage(false);
                        operationResult.getAllErrorOrValidateInfo().forEach(row -> {
                            messageError.append(row.getMessage()).append(System.lineSeparator());
                        });
                        this.getView().showMessage(ResManager.loadKDString("撤销申请失败", "PurAcceptApplyListPlugin_1", "scm-pur-formplugin", new Object[0]), messageError.toString(), MessageTypes.Default);
                    } else if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                        StringBuilder messageError = new StringBuilder();
                        //没有错误信息,取message
                        messageError.append(operationResult.getMessage());
                        operationResult.setShowMessage(false);
                        this.getView().showMessage(ResManager.loadKDString("撤销申请失败", "PurAcceptApplyListPlugin_1", "scm-pur-formplugin",  new Object[0]), messageError.toString(), MessageTypes.Default);
                    }
                }
            }
        }
    }


}

/*
 * Runs a claim-bill list in one of two modes, chosen by whether the custom parameter "billno" is
 * present. Without it the list shows only rows whose versionstatus is true. With it the list shows
 * every version of that bill number, newest first, and the editing buttons are hidden.
 * beforeDoOperation limits claimexe and historyversion to one selected row. afterDoOperation then
 * either opens that claim bill for editing or reopens this same list with billno set, which is how
 * the history mode is entered.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * 索赔单列表
 */
public class PurClaimList extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "billno" parameter is set only by the historyversion branch of afterDoOperation, so
        // its presence marks the history view.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object billno = customParams.get("billno");
        if (null != billno) {
            // In the history view the create, delete, submit, check, claim, cancel and
            // history-version buttons are hidden; setFilter applies the same billno test.
            getView().setVisible(false, "tblnew", "tbldel", "tblsubmit", "tblcheck", "tblclaimexe", "tblcancel", "tblhistoryversion");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        List<QFilter> qFilters = e.getQFilters();
        Object billnoObj = param.get("billno");
        if(null == billnoObj){
            // Normal mode lists only rows flagged as the current version.
            QFilter qf = new QFilter("versionstatus", QCP.equals, true);
            qFilters.add(qf);
        } else{
            // The cast requires the parameter to be a String; any other type throws
            // ClassCastException.
            String billno = (String) billnoObj;
            QFilter qf = new QFilter("billno", QCP.equals, billno);
            qFilters.add(qf);
            // Sorts by version descending, so for versions 1, 2 and 3 the rows appear as 3, 2, 1.
            e.setOrderBy("version desc");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        switch(operateKey){
            case "claimexe":
                // Cancels the operation when the keys are null or more than one row is selected;
                // e.g. two selected rows give a length of 2, so the tip is shown.
                if(primaryKeyValues==null || primaryKeyValues.length>1){
                    getView().showTipNotification(ResManager.loadKDString("一次只能处理单个索赔单的申诉。", "PurClaimList_1", "scm-pur-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "historyversion":
                if(primaryKeyValues==null || primaryKeyValues.length>1){
                    getView().showTipNotification(ResManager.loadKDString("一次只能查询单个索赔单的版本记录。", "PurClaimList_2", "scm-pur-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Later steps run only for a successful result that has at least one successful primary
        // key.
        if(null == args.getOperationResult() || !args.getOperationResult().isSuccess()){
            return;
        }
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if(CollectionUtils.isEmpty(successPkIds)){
            return;
        }
        Map<String, Object> params;
        switch(operateKey){
            case "claimexe":
                // Only the first success id is used, and the check before the operation keeps the
                // selection to one row. The cast requires the key to be a Long.
                Object primaryId = args.getOperationResult().getSuccessPkIds().get(0);
                params = new HashMap<>(8);
                // Passes the marker "claim" to the opened claim bill form.
                params.put("claim", "claim");
                getView().showForm(BillFormUtil.assembleShowBillFormParam("pur_claim",
                        ShowType.MainNewTabPage, OperationStatus.EDIT, (Long)primaryId, params, null));
                break;
            case "historyversion":
                params = new HashMap<>(8);
                Object historyPrimaryId = successPkIds.get(0);
                QFilter qf = new QFilter("id", QCP.equals, historyPrimaryId);
                // Reads the bill number of the selected claim, so that all of its versions can be
                // listed.
                DynamicObject queryOne = QueryServiceHelper.queryOne("pur_claim", "billno", new QFilter[]{qf});
                String billno = queryOne.getString("billno");
                params.put("billno", billno);
                // Reopens the pur_claim list with billno set, which makes setFilter and
                // afterBindData switch to the history mode.
                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam("pur_claim", params, null);
                getView().showForm(listParam);
                break;
            default:
                break;
        }
    }
}

/*
 * Handles a delivery schedule list in two ways. Clicking the sumoutstockqty link opens the
 * pur_saloutstock records tied to the clicked entry row. A copy marker is also passed from the
 * operation to the bill form it opens. beforeDoOperation writes "checkcopyop" into the page cache
 * only for a Copy operation. beforeShowBill runs later, when the bill form is about to open; it
 * moves that marker into the form's custom parameters and removes it from the cache, so the marker
 * applies to a single opening.
 */
package kd.scm.pur.formplugin.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.Copy;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.pur.business.PurDeliveryScheduleHelper;
import kd.scm.pur.business.PurSalOutStockHelper;

/**
 * 交货计划列表事件处理
 */
public final class PurDeliveryScheduleList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("sumoutstockqty".equals(args.getFieldName())) {
            // Cancelling stops the platform's default link handling, so only the form below opens.
            args.setCancel(true);
            // Takes the entry-row key of the clicked row, not the header key.
            Object entryPrimaryKeyValue = ((BillList) (args.getHyperLinkClickEvent()).getSource()).getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
            // The helper receives the entry key; its result is given to the pur_saloutstock
            // show-parameter builder, together with the entity key passed twice.
            FormShowParameter formShowParameter = PurSalOutStockHelper.assembleShowParameter("pur_saloutstock", "pur_saloutstock", PurDeliveryScheduleHelper.assembleLinkSalOutBillIds(entryPrimaryKeyValue));
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 复制操作时在页面缓存中记录标记，供beforeShowBill事件使用
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(source instanceof Copy){
            super.getPageCache().put("checkcopyop", "true");
        }
    }

    /**
     * 存在复制标记时，把复制新增的标记传给打开的单据界面，并清除缓存
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String checkcopyop = this.getPageCache().get("checkcopyop");
        if("true".equalsIgnoreCase(checkcopyop)){
            e.getParameter().setCustomParam("checkcopyop", "true");             //标记此时是复制新增的数据
            this.getPageCache().remove("checkcopyop");
        }
    }


}

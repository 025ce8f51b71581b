/*
 * For the scp_ordchange bill form, the material or the goods fields are used depending on the
 * business type once data is bound. The supchangeconfirm and refresh operations are blocked when
 * the stored bill can't be found or is not audited. Both operations depend on checkBillStatus,
 * which reloads the bill's status by id each time it is called.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class PurScpPromiseDateChangeEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BasedataEdit materialEdit = this.getControl("material");
        DynamicObject businesstype = this.getModel().getDataEntity().getDynamicObject("businesstype");
        // Goods business types make material optional and show the three goods fields; every other
        // type requires material and hides those fields.
        if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
            materialEdit.setMustInput(false);
            this.getView().setVisible(Boolean.TRUE, new String[] { "goods" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "goodsname" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "goodsmodel" });
        }
        else {
            materialEdit.setMustInput(true);
            this.getView().setVisible(Boolean.FALSE, new String[] { "goods" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "goodsname" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "goodsmodel" });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Each of the two operations is cancelled with its own tip when checkBillStatus is false;
        // other operation keys are never checked.
        if ("supchangeconfirm".equals(operateKey) && !this.checkBillStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "PurScpPromiseDateChangeEditPlugin_1", "scm-pur-formplugin", new Object[0]));
            args.setCancel(true);
        }
        if ("refresh".equals(operateKey) && !this.checkBillStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("你要读取的数据不存在。",
                    "PurScpPromiseDateChangeEditPlugin_0", "scm-pur-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private boolean checkBillStatus() {
        DynamicObject scpOrdChangeDyn = QueryServiceHelper.queryOne("scp_ordchange", "id,billstatus",
                new QFilter[] { new QFilter("id", QCP.equals, this.getModel().getDataEntity().getLong("id")) });
        // True only when a record with this id exists and its billstatus equals
        // BillStatusEnum.AUDIT's value. A deleted bill and any other status both give false.
        return scpOrdChangeDyn != null && BillStatusEnum.AUDIT.getVal().equals(scpOrdChangeDyn.getString("billstatus"));
    }
}

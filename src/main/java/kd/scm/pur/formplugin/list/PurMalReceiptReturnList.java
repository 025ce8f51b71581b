/*
 * Presents a receipt list as a return query. Every query requires isreturn equal to "1". Under the
 * "mal" app it also adds a permission filter, built by a mal service for the current user. The
 * page is retitled when the mal default-version setting is true, and tblclose is hidden when a
 * "status" custom parameter exists.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.MalOrderParamUtil;

/**
 * 退货查询
 */
public class PurMalReceiptReturnList extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 基类方法实现
        super.afterCreateNewData(e);
        // The caption changes only when the app id is "mal" and the default-version setting
        // returns true.
        if ("mal".equals(this.getView().getFormShowParameter().getAppId()) && MalOrderParamUtil.getDefaultMalVersion()) {
            getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("退货查询", "PurReceiptReturnList_0", "scm-pur-formplugin", new Object[0])});
        }
    }

    /**
     * 采购退货查询需要是否退货为是 mal入口加权限过滤
     *
     * @param e 过滤参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This condition is added for every app, not only for mal.
        e.getQFilters().add(new QFilter("isreturn", QCP.equals, "1"));
        if ("mal".equals(this.getView().getFormShowParameter().getAppId())) {
            String userId = RequestContext.get().getUserId();
            //加权限过滤
            QFilter malFilter = (QFilter) DispatchServiceHelper.invokeBizService("scm", "mal", "MalGenericService", "getMalAuthorityFilter", new Object[]{userId, "org.id", "pur_receipt"});
            e.getQFilters().add(malFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (null != fsp.getCustomParam("status")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblclose"});
        }
    }
}

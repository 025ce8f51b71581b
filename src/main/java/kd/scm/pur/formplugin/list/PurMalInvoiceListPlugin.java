/*
 * Adapts an invoice list for the mal entry, where the "status" custom parameter decides which
 * toolbar items are hidden and which rows appear. setFilter passes the filters built so far, the
 * status and "pur_invoice" to the mal service queryTarEntityID. It then restricts rows to the id
 * set that the service returns. afterBindData hides or disables buttons according to the status
 * value. afterCreateNewData sets the page caption under the mal app when the default-version
 * setting is true.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.MalOrderParamUtil;

/**
 * mal发票签收列表
 */
public class PurMalInvoiceListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(PurMalInvoiceListPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String malkey = (String) fsp.getCustomParam("status");
        // Any status hides tblclose; the three values checked below hide further items.
        if(null != malkey) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblclose"});
        }
        if ( "myinvoicedata".equals(malkey) ) {
            // In the myinvoicedata view, the unconfirm, confirm, item, reimbursement, close and
            // wechat items are hidden.
            this.getView().setVisible(Boolean.FALSE, "tbl_unconfirminvoice", "tb_confirm","tb_itemap","generate_reimburse","tblclose","wechat");
        }
        if ( "myinvoiceeddata".equals(malkey) ) {
            // In the myinvoiceeddata view, reject, close, log query and wechat are hidden, and
            // confirm-invoice stays visible but disabled.
            this.getView().setVisible(Boolean.FALSE, "tblreject","tblclose","tbllogquery","wechat");
            this.getView().setEnable(Boolean.FALSE, "tblconfirminvoice");
        }
        if ( "myrejectinvoicedata".equals(malkey) ) {
            // The rejected-invoice view hides nearly every action, including import and close.
            this.getView().setVisible(Boolean.FALSE, "tbl_unconfirminvoice", "tblconfirminvoice","tblreject","tb_confirm","tb_itemap","tbllogquery","generate_reimburse","wechat","tblimportdata","tblclose");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (null != fsp.getCustomParam("status")) {
            String malkey = (String) fsp.getCustomParam("status");
            // The filters are turned into an array before the id condition is added, so the
            // service sees only the conditions already present. The service returns a Set of Long
            // ids, which becomes an "in" condition on id.
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("scm", "mal","IMalNewShopCenterService", "queryTarEntityID", new Object[]{qFilterList.toArray(new QFilter[0]),malkey, "pur_invoice"});
            qFilterList.add(new QFilter("id", QCP.in, ids));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if ("mal".equals(this.getView().getFormShowParameter().getAppId()) && MalOrderParamUtil.getDefaultMalVersion()) {
            getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("发票签收", "PurMalInvoiceListPlugin_0", "scm-pur-formplugin", new Object[0])});
        }
    }
}

/*
 * Sets up a purchase in-stock list. It adds isinitial equal to "0" to the query filters. It
 * retitles the page when the page is opened under the "mal" app and the mal default-version
 * setting returns true. It hides tblclose whenever a "status" custom parameter is present.
 * initialize and registerListener only delegate to the parent.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.pur.formplugin.PurCoreListPlugin;

/**
 * 采购入库单-列表
 *
 */
public class PurInStockListPlugin extends PurCoreListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }



    /**
     * 列标监听事件调用基类的监听
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both conditions are required, and the app id is checked before the version setting is
        // read.
        if ("mal".equals(this.getView().getFormShowParameter().getAppId()) && MalOrderParamUtil.getDefaultMalVersion()) {
            getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("入库查询", "PurInStockListPlugin_0", "scm-pur-formplugin", new Object[0])});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Rows are kept only when isinitial equals the string "0".
        qFilters.add(new QFilter("isinitial",QCP.equals,"0"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Any non-null status hides the button; its value is not examined.
        if(null != fsp.getCustomParam("status")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblclose"});
        }
    }
}

/*
 * Adjusts a stock-return list opened from the mal entry. It hides tblclose whenever a "status"
 * custom parameter is present. It sets the page caption when the app id is "mal" and the mal
 * default-version setting returns true. Both hooks call the parent first.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.MalOrderParamUtil;

/**
 * mal退库列表
 */
public class PurMalReturnListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Any non-null status hides the button, whatever its value.
        if(null != fsp.getCustomParam("status")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblclose"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 基类方法实现
        super.afterCreateNewData(e);
        // Both conditions must hold; the version setting is read only after the app id matches.
        if ("mal".equals(this.getView().getFormShowParameter().getAppId()) && MalOrderParamUtil.getDefaultMalVersion()) {
            getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("退库查询", "PurReturnListPlugin_0", "scm-pur-formplugin", new Object[0])});
        }
    }
}

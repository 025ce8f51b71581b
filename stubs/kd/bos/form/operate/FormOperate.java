// Stand-in for the form platform: an operation of a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, OperateOption option, IFormView view, ListSelectedRowCollection listSelectedData) {
        super(operateKey, option, view, listSelectedData);
    }
}

// Stand-in for the form platform: the copy operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class Copy extends FormOperate {

    public Copy(String operateKey, OperateOption option, IFormView view, ListSelectedRowCollection listSelectedData) {
        super(operateKey, option, view, listSelectedData);
    }
}

// Stand-in for the form platform: an operation started from a form (its key, options, view and selected rows).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private final String operateKey;
    private final OperateOption option;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData;

    protected AbstractOperate(String operateKey, OperateOption option, IFormView view, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}

package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单价、数量、税率、折扣变化时重算分录行的价税金额。
 */
public interface ICalDynamic {

    /**
     * 按标准字段重算：price、taxprice、amount、taxamount、tax、discountamount、qty、taxrate、discounttype、dctrate。
     */
    void proChanged(DynamicObject bill, String entryKey, String changedProp, int row);

    /**
     * 按实际核对字段重算：actcheckprice、actchecktaxprice、actcheckamount、actchecktaxamount、actchecktax、
     * actcheckdctamount；数量、税率、折扣方式、折扣字段名加后缀 suffix。
     */
    void proChanged(DynamicObject bill, String entryKey, String changedProp, String suffix, int row);
}

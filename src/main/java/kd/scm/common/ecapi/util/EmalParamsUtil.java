/*
 * Reads the mall parameter that lists the opened platforms and splits it into a list of platform
 * codes.
 */
package kd.scm.common.ecapi.util;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.ParamUtil;

/**
 * 电商参数。
 */
public class EmalParamsUtil {

    /**
     * 已开通的电商平台编码：商城参数 openedemal（逗号分隔的平台编码，如 "jd,suning"）。
     */
    public static List<String> getOpenedEmalNumberList() {
        Object opened = ParamUtil.getParamObj(MalOrderParamUtil.MAL_PARAM_ID, "openedemal");
        List<String> numbers = new ArrayList<>();
        // A missing parameter gives an empty list. str2objs trims items and drops blank ones, so
        // "jd, ,suning" gives jd and suning.
        for (Object number : opened == null ? new Object[0] : CommonUtil.str2objs(opened.toString(), ",")) {
            numbers.add((String) number);
        }
        return numbers;
    }
}

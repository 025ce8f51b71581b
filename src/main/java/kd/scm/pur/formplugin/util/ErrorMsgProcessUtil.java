/*
 * Classifies an exception as one of the purchasing EIP integration errors by matching its error
 * code against a fixed list of eight code prefixes. The prefixes are public constants loaded once
 * into a private list by the static initializer. isEipBaseException is the single check: it walks
 * that list in order and reports true on the first prefix the code starts with.
 */
package kd.scm.pur.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 对后端抛出异常进行处理
 */
public class ErrorMsgProcessUtil {
    /** 日志工具**/
    private static Log log = LogFactory.getLog(ErrorMsgProcessUtil.class);


    /**需要拦截处理的 eip 错误码前缀**/
    private static final List<String> errorMsgList = new ArrayList<>(8);

    /***系统错误**/
    public static final String PUR_ERROR_SYSTEMERROR="pur.eip systemError";
    /*** 类不存在 **/
    public static final String PUR_ERROR_NOT_FIND_CLASS="pur.eip not find class";
    /*** 反射异常 **/
    public static final String PUR_ERROR_INVOKE_FAILED="pur.eip invoke failed";
    /*** 没有实现正确的接口*/
    public static final String PUR_ERROR_NOT_IMPLCORRECT_INTERFACE="pur.eip not impl correct interface";
    /*** 转换时间失败*/
    public static final String PUR_ERROR_TIME_CONVERT_ERROR="pur.eip time convert error";
    /*** 获取token失败 */
    public static final String PUR_ERROR_GET_TOKEN_FAILED="pur.eip get token failed";
    /***mappingCode配置转换错误*/
    public static final String PUR_ERROR_TRANSFERMAP_FAILED = "pur.eip transfer map failed";
    /** 接口返回数据格式错误 **/
    public static final String PUR_ERROR_RETURNDATA_FORMAT_ERROR = "pur.eip return data format error";

    static {
        //系统错误
        errorMsgList.add(PUR_ERROR_SYSTEMERROR);
        //类不存在
        errorMsgList.add(PUR_ERROR_NOT_FIND_CLASS);
        //反射方法异常
        errorMsgList.add(PUR_ERROR_INVOKE_FAILED);
        //没有实现需要实现的接口
        errorMsgList.add(PUR_ERROR_NOT_IMPLCORRECT_INTERFACE);
        //时间转换异常
        errorMsgList.add(PUR_ERROR_TIME_CONVERT_ERROR);
        //获取token失败
        errorMsgList.add(PUR_ERROR_GET_TOKEN_FAILED);
        //Map转换失败，检查配置项
        errorMsgList.add(PUR_ERROR_TRANSFERMAP_FAILED);
        //接口数据格式不正确
        errorMsgList.add(PUR_ERROR_RETURNDATA_FORMAT_ERROR);
    }

    /**
     * 判断异常的错误码是否以上述 eip 错误码开头
     **/
    public static boolean isEipBaseException(Exception exception){
        // Any exception that is not a KDException, null included, yields false.
        boolean flag = false;
        // 判断如果不是KDException异常是 不进行处理的
        if (exception instanceof KDException) {
            KDException e = (KDException) exception;
            // A KDException without an error code, or with a blank code, also yields false.
            if (null != e && null != e.getErrorCode()) {
                for (String errorMsg : errorMsgList) {
                    // Matching is a case-sensitive prefix test. A code such as "pur.eip get token
                    // failed: timeout" counts, but a code that holds a prefix only somewhere after
                    // its start does not.
                    if (StringUtils.isNotBlank(e.getErrorCode().getCode()) && e.getErrorCode().getCode().startsWith(errorMsg)) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }
}

/*
 * Checks which exceptions ErrorMsgProcessUtil.isEipBaseException accepts: a KDException whose
 * error code starts with one of the class's integration error codes, even when text follows the
 * code.
 */
package kd.scm.pur.formplugin.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

class ErrorMsgProcessUtilTest {

    private static boolean eip(String code) {
        return ErrorMsgProcessUtil.isEipBaseException(new KDException(new ErrorCode(code, "获取令牌失败")));
    }

    @Test
    void integrationExceptionRecognisedByTheStartOfItsErrorCode() {
        assertTrue(eip(ErrorMsgProcessUtil.PUR_ERROR_GET_TOKEN_FAILED + ".timeout") && eip(ErrorMsgProcessUtil.PUR_ERROR_SYSTEMERROR)
                && eip(ErrorMsgProcessUtil.PUR_ERROR_RETURNDATA_FORMAT_ERROR));
    }

    @Test
    void otherExceptionsAndCodesAreNotIntegrationErrors() {
        // Each of these gives false: text placed before the code, a blank or null code, the bare
        // string pur.eip, a KDException with no error code, and any exception type other than
        // KDException.
        assertFalse(eip("x.pur.eip systemError") || eip(" ") || eip(null) || eip("pur.eip"));
        assertFalse(ErrorMsgProcessUtil.isEipBaseException(new KDException(null)));
        assertFalse(ErrorMsgProcessUtil.isEipBaseException(new IllegalStateException(ErrorMsgProcessUtil.PUR_ERROR_SYSTEMERROR)));
    }
}

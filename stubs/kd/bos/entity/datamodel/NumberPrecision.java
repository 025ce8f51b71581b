// Stand-in for the form platform: a summary number.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {

    private BigDecimal result;

    public NumberPrecision(BigDecimal result) {
        this.result = result;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }
}

// Stand-in for the form platform: a bill conversion rule.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {

    private final String id;
    private final LocaleString name;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;

    public ConvertRuleElement(String id, LocaleString name, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.name = name;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}

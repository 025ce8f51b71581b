// Stand-in for the form platform: a multi-select base-data field (rows with fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new DynamicObjectType(name));
        this.baseEntityId = baseEntityId;
        getDynamicCollectionItemPropertyType().registerProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}

// Stand-in for the form platform: entity types by entity number.
package kd.bos.entity;

import kd.bos.standin.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }
}

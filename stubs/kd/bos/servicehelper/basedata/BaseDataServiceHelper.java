// Stand-in for the form platform: base-data services. Auxiliary units come from the stored records of
// bd_multimeasureunit (material, measureunit); base data with a useorg is visible only in that org.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {

    public static List<Long> getAssistMUListResult(Long materialId, long srcUnitId, String type) {
        List<Long> units = new ArrayList<>();
        units.add(srcUnitId);
        for (DynamicObject row : Store.select("bd_multimeasureunit", new QFilter[] {new QFilter("material", "=", materialId)})) {
            if (!units.contains(row.getLong("measureunit_id"))) {
                units.add(row.getLong("measureunit_id"));
            }
        }
        return units;
    }

    public static QFilter getBaseDataFilter(String entity, long orgId) {
        return new QFilter("useorg", "=", orgId).or(new QFilter("useorg", "=", 0L));
    }
}

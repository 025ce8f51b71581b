package kd.scm.common.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料列表数据：物料名称文本（materialentry.materialnametext）为空的行以物料名称补上。
 */
public class MateriaListDataProvider extends ListDataProvider {

    private static final String NAME_TEXT = "materialentry.materialnametext";
    private static final String MATERIAL = "materialentry.material";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            if (!row.getDynamicObjectType().getProperties().containsKey(NAME_TEXT)) {
                break;
            }
            // 列表行的物料列为物料 id
            Object material = row.get(MATERIAL);
            String text = row.getString(NAME_TEXT);
            if ((text == null || text.trim().isEmpty()) && material != null) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(material, "bd_material");
                row.set(NAME_TEXT, obj == null ? text : obj.getString("name"));
            }
        }
        return rows;
    }
}

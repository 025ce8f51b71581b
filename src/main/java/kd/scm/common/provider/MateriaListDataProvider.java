/*
 * Wraps the standard list data provider. After each page is fetched, it fills an empty material
 * name text on a row from the referenced material's name, so the list shows a name even where the
 * text field was left blank.
 */
package kd.scm.common.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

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
            // Stops at the first row whose type lacks the name-text property, and later rows are
            // then left as fetched.
            if (!row.getDynamicObjectType().getProperties().containsKey(NAME_TEXT)) {
                break;
            }
            Object material = row.get(MATERIAL);
            String text = row.getString(NAME_TEXT);
            // Text that is blank after trimming counts as empty. Only a loaded material object can
            // supply its name, so an unset material leaves the row as it is.
            if ((text == null || text.trim().isEmpty()) && material instanceof DynamicObject) {
                row.set(NAME_TEXT, ((DynamicObject) material).getString("name"));
            }
        }
        return rows;
    }
}

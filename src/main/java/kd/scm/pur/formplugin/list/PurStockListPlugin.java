/*
 * Rebuilds a per org, material and supplier summary of outstanding purchase order quantity and
 * shows it in a list. After the "obtain" operation, it reads audited order entries of
 * collaborative suppliers in the user's fully permitted purchase orgs that are not yet fully
 * received or stocked in, and sums them by an org_material_supplier key. It then compares these
 * sums with the stored pur_stock rows. Stored rows missing from the new result are deleted along
 * with their matching inventory log records, shared keys get the new order quantity, and new keys
 * are inserted in batches before the list refreshes. A hyperlink click on a row opens that row's
 * inventory log, and list data comes from PuStockListProvider.
 */
package kd.scm.pur.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 采购订单-跟踪器插件
 */
public class PurStockListPlugin extends AbstractListPlugin {

    /**
     * Largest number of rows passed to one SaveServiceHelper.save call in saveDataToDb.
     */
    private final static int MAX_SAVE_LEN = 200000;

    /**
     * Only the "updatelog" column is handled; clicks on other columns keep the default hyperlink
     * behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        HyperLinkClickEvent event = e.getHyperLinkClickEvent();
        BillList billList = (BillList) getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        // Reloads the focused row to read its org, supplier and material ids; all three references
        // are dereferenced without null checks, so each must be set on the row.
        DynamicObject purStock = BusinessDataServiceHelper.loadSingle(focusRowPkId,
                "pur_stock", "org,supplier,bizpartner,material");
        long orgId = purStock.getDynamicObject("org").getLong("id");
        long supplierId = purStock.getDynamicObject("supplier").getLong("id");
        long materialId = purStock.getDynamicObject("material").getLong("id");

        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "updatelog":
                // Cancelling stops the default hyperlink action so that only the modal log page
                // opens, receiving the three ids of the clicked row as parameters.
                e.setCancel(true);
                Map<String, Object> paramMap = new HashMap<>(2);
                paramMap.put("org", orgId);
                paramMap.put("supplier", supplierId);
                paramMap.put("material", materialId);
                OpenFormUtil.openDynamicPage(this.getView(), "pur_inventory_log", ShowType.Modal, paramMap, null);
                break;
        }

    }


    /**
     * Replaces the standard data provider, so the list rows come from PuStockListProvider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new PuStockListProvider());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "obtain":
                obtainNewData();
                // The refresh runs after the rebuild so the list shows the rows just saved or
                // deleted.
                this.getView().invokeOperation("refresh");
                break;
        }
    }


    /**
     * 获取最新数据
     */
    private DynamicObjectCollection obtainNewData() {
        return loadNewInventory(initQfilter());
    }


    /**
     * 获取已下单、供应商为协同供应商、当前角色对应组织且物料存货、基本单位不为空、基本数量大于0
     */
    private QFilter initQfilter() {
        QFilter invqFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        QFilter supplierFilter = new QFilter("supplier.issuppcolla", "=", true);
        invqFilter.and(new QFilter("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal()));
        invqFilter.and(new QFilter("materialentry.material.id", "!=", 0));
        invqFilter.and(new QFilter("materialentry.material.number", "!=", ""));
        invqFilter.and(new QFilter("materialentry.basicqty", ">", BigDecimal.ZERO));
        invqFilter.and(new QFilter("materialentry.basicunit", "!=", 0));
        // This is the same org list that loadBackTable filters by, so stored rows outside these
        // orgs are never compared and never deleted by a rebuild.
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getUserHasAllPurPermissionOrgs();
        invqFilter.and(new QFilter("org", "in", userHasAllPurPermissionOrgs));
        Set<String> logisticsStatusSet = new HashSet<>();
        logisticsStatusSet.add(LogisticsStatusEnum.ALLRECIPT.getVal());
        logisticsStatusSet.add(LogisticsStatusEnum.ALLINSTOCK.getVal());
        // Entries whose row logistics status is all received or all in stock are excluded, so
        // fully delivered quantities never count toward orderqty.
        invqFilter.and(supplierFilter).and(new QFilter("materialentry.rowlogstatus", "not in", logisticsStatusSet));
        return invqFilter;
    }

    /**
     * Turns the matching order entries into unsaved pur_stock objects, one per key, and
     * synchronises them with the stored table through dealBackTableData. It then returns the
     * grouped objects.
     */
    private DynamicObjectCollection loadNewInventory(QFilter qFilter) {
        QFilter[] filters = new QFilter[]{qFilter};
        String selectFields = "id,org,supplier,bizpartner,materialentry.material,materialentry.basicqty,materialentry.basicunit ";
        // Each result row is one material entry of an order with its header fields repeated, so a
        // single order can contribute several rows.
        DynamicObjectCollection purOrders = QueryServiceHelper.query("pur_order", selectFields, filters);
        Map<String, DynamicObject> groupData = new HashMap<>(1024);
        for (DynamicObject purOrder : purOrders) {
            String org = purOrder.getString("org");
            String supplier = purOrder.getString("supplier");
            String material = purOrder.getString("materialentry.material");
            // Entries without a material or supplier are skipped, so they never create or change a
            // stock row.
            if (material == null || supplier == null) {
                continue;
            }
            // The key must follow the same org_material_supplier order as in loadBackTable;
            // otherwise no new row would match a stored row, and every stored row would be deleted
            // and reinserted.
            String keyStr = org + "_" + material + "_" + supplier;
            if (groupData.containsKey(keyStr)) {
                DynamicObject purStock = groupData.get(keyStr);
                // Adds the entry's base quantity to the running total. For example, entries of 5
                // and 3 for the same key give an orderqty of 8, while bizpartner and unit keep the
                // values taken from the first entry.
                BigDecimal newQty = purOrder.getBigDecimal("materialentry.basicqty").add(groupData.get(keyStr).getBigDecimal("orderqty"));
                purStock.set("orderqty", newQty);
                groupData.put(keyStr, purStock);
            } else {
                // The object is built from the pur_stock type and filled with the ids and quantity
                // of the first entry seen for this key.
                DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("pur_stock").getDynamicObjectType();
                DynamicObject purStock = new DynamicObject(dynamicObjectType);
                purStock.set("org", purOrder.getLong("org"));
                purStock.set("supplier", purOrder.getLong("supplier"));
                purStock.set("bizpartner", purOrder.getLong("bizpartner"));
                purStock.set("material", purOrder.getLong("materialentry.material"));
                purStock.set("orderqty", purOrder.getBigDecimal("materialentry.basicqty"));
                purStock.set("unit", purOrder.get("materialentry.basicunit"));
                groupData.put(keyStr, purStock);
            }
        }
        // 已汇总的材料的订单数量信息
        dealBackTableData(groupData);
        // The returned collection holds the same objects that dealBackTableData worked on, so it
        // includes the new rows already saved in that step.
        DynamicObjectCollection newImInv = new DynamicObjectCollection();
        for (Map.Entry<String, DynamicObject> entry : groupData.entrySet()) {
            newImInv.add(entry.getValue());
        }
        return newImInv;
    }


    /**
     * Compares stored rows with the new grouping by key and applies the difference in a fixed
     * order: deletions first, then updates, then inserts.
     */
    private void dealBackTableData(Map<String, DynamicObject> groupData) {
        Map<String, DynamicObject> backDataMap = loadBackTable();

        // 获取Map的Key的集合
        Set<String> backDataKeySet = backDataMap.keySet();
        Set<String> newDataKeySet = groupData.keySet();
        // 要删除的就是当前数据库中已有但新数据中没有的
        List<String> needDeleteKeySet = (List<String>) CollectionUtils.subtract(backDataKeySet, newDataKeySet);
        // 要新增的就是新的里面排除当前数据库中已有的
        List<String> needAddKeySet = (List<String>) CollectionUtils.subtract(newDataKeySet, backDataKeySet);
        // 要更新的就是当前数据中已有的排除要删除的
        List<String> needUpdateKeySet = (List<String>) CollectionUtils.subtract(backDataKeySet, needDeleteKeySet);

        // Deleted stock rows also take their matching inventory log records with them; see
        // dealDeleteSet.
        dealDeleteSet(backDataMap, needDeleteKeySet);

        ArrayList<DynamicObject> updateList = new ArrayList<>();
        if (needUpdateKeySet.size() > 0) {
            dealUpdateSet(groupData, backDataMap, needUpdateKeySet, updateList);
        }

        // Updates are the loaded stored objects with only orderqty changed, so their id,
        // inventoryqty, updatetime and other loaded fields are kept.
        saveDataToDb(updateList);

        ArrayList<DynamicObject> addList = new ArrayList<>();
        if (needAddKeySet.size() > 0) {
            dealAddSet(groupData, needAddKeySet, addList);
        }
        saveDataToDb(addList);
    }

    /**
     * Saves the list in chunks of at most MAX_SAVE_LEN. For 450000 rows that means two saves of
     * 200000 followed by one of 50000, and an empty list triggers no save.
     */
    private void saveDataToDb(ArrayList<DynamicObject> stockList) {
        List<DynamicObject> splitDynamicObjectList = new ArrayList<>(MAX_SAVE_LEN);
        for (DynamicObject dynamicObject : stockList) {
            splitDynamicObjectList.add(dynamicObject);
            // The chunk is exactly full at this point, so the array is sized by MAX_SAVE_LEN;
            // clearing afterwards starts the next chunk.
            if (splitDynamicObjectList.size() == MAX_SAVE_LEN) {
                SaveServiceHelper.save(splitDynamicObjectList.toArray(new DynamicObject[MAX_SAVE_LEN]));
                splitDynamicObjectList.clear();
            }
        }

        if (!splitDynamicObjectList.isEmpty()) {
            SaveServiceHelper.save(splitDynamicObjectList.toArray(new DynamicObject[splitDynamicObjectList.size()]));
        }
    }

    /**
     * For each shared key, copies the new summed orderqty into the stored object and queues it for
     * saving. By the way the key lists are built, every key passed in exists in both groupData and
     * backDataMap.
     */
    private void dealUpdateSet(Map<String, DynamicObject> groupData, Map<String, DynamicObject> backDataMap, List<String> needUpdateKeySet, ArrayList<DynamicObject> updateList) {
        for (String updateKey : needUpdateKeySet) {
            DynamicObject newData = groupData.get(updateKey);
            BigDecimal newOrderqty = newData.getBigDecimal("orderqty");
            DynamicObject backData = backDataMap.get(updateKey);
            backData.set("orderqty", newOrderqty);
            updateList.add(backData);
        }
    }

    /**
     * Queues the unsaved objects built in loadNewInventory for keys that have no stored row.
     */
    private void dealAddSet(Map<String, DynamicObject> groupData, List<String> needAddKeySet, ArrayList<DynamicObject> addList) {
        for (String addKey : needAddKeySet) {
            DynamicObject purStock = groupData.get(addKey);
            addList.add(purStock);
        }
    }

    /**
     * Removes the stored rows whose key is gone, and also removes the inventory log records that
     * share the same material, org and supplier.
     */
    private void dealDeleteSet(Map<String, DynamicObject> backDataMap, List<String> needDeleteKeySet) {
        // Collects the ids of the stored rows to delete, the distinct nonzero supplier ids that
        // narrow the log query, and the match key of each deleted row.
        ArrayList<Long> deleteList = new ArrayList<>();
        Set<String> matchDeleteKey = new HashSet<>(1024);
        Set<Long> supplierIds = new HashSet<>(1024);
        for (String deleteKey : needDeleteKeySet) {
            DynamicObject dynamicObject = backDataMap.get(deleteKey);
            long id = dynamicObject.getLong("id");
            // A zero supplier id is left out of supplierIds, so log records with that supplier are
            // never queried or deleted here, even though the stock row itself is deleted.
            if (0 != dynamicObject.getLong("supplier.id")) {
                supplierIds.add(dynamicObject.getLong("supplier.id"));

            }
            // This match key is material id, org id and supplier id joined by "_"; the lookup
            // further down must build it the same way.
            matchDeleteKey.add(dynamicObject.getString("material.id") + "_" + dynamicObject.getString("org.id")
                    + "_" + dynamicObject.getString("supplier.id"));
            deleteList.add(id);
        }
        // The stored rows are deleted by id in one call before the log records are handled.
        QFilter deleteFilter = new QFilter("id", "in", deleteList);
        DeleteServiceHelper.delete("pur_stock", new QFilter[]{deleteFilter});

        // The log query is limited to the suppliers of the deleted rows and then filtered in
        // memory by the full match key, because the supplier filter alone also returns records for
        // other orgs and materials.
        if (supplierIds.size() > 0) {
            // 删除该供应商下的物料跟踪信息
            QFilter qFilter = new QFilter("supplier.id", "in", supplierIds);
            DynamicObjectCollection scp_inventorylog_record = QueryServiceHelper.query("scp_inventorylog_record",
                    "id,material.id,org.id,supplier.id", qFilter.toArray());
            Set<Long> deleteIds = new HashSet<>(1024);
            for (DynamicObject info : scp_inventorylog_record) {
                // The key is built the same way as matchDeleteKey, so a log record is deleted only
                // when its material, org and supplier match a deleted stock row.
                String key = info.getString("material.id") + "_" + info.getString("org.id") + "_"
                        + info.getString("supplier.id");
                if (matchDeleteKey.contains(key)) {
                    deleteIds.add(info.getLong("id"));
                }
            }

            if (deleteIds.size() > 0) {
                QFilter recordQFilter = new QFilter("id", "in", deleteIds);
                DeleteServiceHelper.delete("scp_inventorylog_record", recordQFilter.toArray());
            }
        }


    }

    /**
     * Loads the stored pur_stock rows of the orgs in which the current user has full purchase
     * permission, the same orgs the new data is read from, and maps them by org_material_supplier
     * ids; if two rows share a key, the later one replaces the earlier one.
     */
    private Map<String, DynamicObject> loadBackTable() {
        String selectFields = "id,org,material,bizpartner,supplier,orderqty,inventoryqty,updatetime,unit";
        DynamicObject[] backTableData = BusinessDataServiceHelper.load("pur_stock", selectFields,
                new QFilter[]{new QFilter("org", "in", OrgUtil.getUserHasAllPurPermissionOrgs())});
        Map<String, DynamicObject> groupTableData = new HashMap<>(1024);
        for (DynamicObject dynamicObject : backTableData) {
            String orgId = dynamicObject.getString("org.id");
            String materialId = dynamicObject.getString("material.id");
            String supplierId = dynamicObject.getString("supplier.id");
            String keyStr = orgId + "_" + materialId + "_" + supplierId;
            groupTableData.put(keyStr, dynamicObject);
        }
        return groupTableData;
    }
    
}

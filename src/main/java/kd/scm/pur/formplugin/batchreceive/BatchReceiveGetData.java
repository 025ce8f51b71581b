/*
 * Loads source bills for batch receiving and trims them down to the rows that can still be
 * received on their purchase order lines. process loads bills from the context's entity key,
 * selector and filter, newest billdate first, then passes them to doOtherFilter. doOtherFilter
 * collects each material row's poentryid and queries the matching order data, optionally only for
 * the current user. It keeps order lines that have a positive available quantity, are not closed
 * at line or bill level, and pass the acceptance check. Rows not linked to a kept order line are
 * removed in place, bills left with no rows are dropped, and the result replaces the context's
 * objects.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurBatchStockHelper;

/**
 * 批量收货获取单据数据
 * 
 */
public class BatchReceiveGetData implements IBatchReceiveGetData {
    private static final long serialVersionUID = -5907798153610230863L;

    @Override
    public void process(PurBatchReceiveContext context) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(context.getEnttityKey(),
                context.getSelector(), new QFilter[] {context.getFilter()},
                "billdate desc");
        // The second filter changes the loaded objects' entry collections, and its result replaces
        // what load returned.
        dynamicObjects = doOtherFilter(dynamicObjects,context.getCacheParams());
        context.setDynamicObjects(dynamicObjects);
    }
    
    /**
     * 二次过滤源单：根据采购订单行的可收货数量、状态及接单确认，过滤掉源单里的无效物料行，
     * 没有有效行的源单不返回
     *
     * @param dynamicObjects
     * @return
     */
    public DynamicObject[] doOtherFilter(DynamicObject[] dynamicObjects,
            Map<String, String> cacheParams) {
        // 仅查看当前用户相关参数
        boolean onlylookme = Boolean.parseBoolean(cacheParams.get("onlylookme"));
        
        // 最终返回的数据
        List<DynamicObject> newDynList = new ArrayList<>(dynamicObjects.length);
        
        String poEntryId;
        DynamicObject entry = null;
        DynamicObjectCollection entryCol = null;
        // 源单行ID集合
        Set<String> coreEntryIds = new HashSet<>(1024); 
        
        // The first pass gathers the distinct non-empty poentryid values of all material rows
        // across all bills; the set drops duplicates.
        for (DynamicObject dyn : dynamicObjects) {
            entryCol = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject dynamicObject : entryCol) {
                poEntryId = dynamicObject.getString("poentryid");
                
                if (poEntryId == null || poEntryId.isEmpty()) {
                    continue;
                }
                
                coreEntryIds.add(poEntryId);
            }
        }

        // When no row carries a poentryid, the bills are returned unfiltered and no order query is
        // run.
        if (coreEntryIds.size() <= 0) {
            return dynamicObjects;
        }

        QFilter orderFilter = new QFilter("materialentry.poentryid", "in", coreEntryIds);
        // 仅查看当前用户相关参数过滤
        if (onlylookme) {
            // The current user id is matched either as the person's user or as the creator, and
            // that OR is then AND-ed onto the poentryid condition.
            orderFilter.and(new QFilter("person.user.id", "=",
                    RequestContext.get().getCurrUserId())
                            .or(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId())));
        }
        // 私有参数
        Map<String, String> customParamMap = new HashMap<>(16);
        // customParamMap is passed in empty.
        List<DynamicObject> orderData = PurBatchStockHelper.queryOrderDataCoreEntryIds(orderFilter,
                customParamMap);
        // 修正为实际可收货的数量
        Map<String, BigDecimal> orderAvailableQtyMap = PurBatchStockHelper
                .modifyOrderData(orderData);

        // 采购订单通过具体过滤条件后剩下的可用行id组成的Set
        Set<String> matchOrderEntryIdSet = new HashSet<>(1024);

        for (DynamicObject order : orderData) {
            // Acceptance passes when it is null or false; a true acceptance still passes when
            // MalNewOrderUtils reports the business type as a goods type.
            Object acceptance = order.get("acceptance");
            
            String poentryid = order.getString("poentryid");
            // An order line missing from the quantity map counts as zero available, so it is not
            // kept.
            BigDecimal availableOrderBasicQty = orderAvailableQtyMap.getOrDefault(poentryid,
                    BigDecimal.ZERO);
            
            // 行状态是否非关闭
            boolean entryStatusFlag = !BillEntryStatusEnum.CLOSED.getVal()
                    .equals(order.getString("entrystatus"));
            // 单据状态是否非关闭
            boolean billStatusFlag = !BillStatusEnum.CLOSED.getVal()
                    .equals(order.getString("billstatus"));

            // 未勾选接单确认，或为商品类业务类型
            boolean acceptanceFlag = acceptance == null || !(boolean) acceptance
                    || MalNewOrderUtils.checkIsGoodsBizTypeId((Long) order.get("businesstype"));

            /*
             * 下面是针对源单行的判断（订单行）
             * 
             * 是否可收货数量大于0
             * 
             */
            if (availableOrderBasicQty.compareTo(BigDecimal.ZERO) > 0 && entryStatusFlag
                    & billStatusFlag & acceptanceFlag) {
                // A line is kept only when all four conditions hold; for example, available
                // quantity 5 with line and bill open and acceptance passing is kept, while
                // available quantity 0 is dropped.
                matchOrderEntryIdSet.add(order.getString("poentryid"));
            }

        }

        /*
         * 
         * 最终根据订单里保留的有效行，过滤掉源单里的无效行（物料行）
         * 
         * 如果订单没有找到有效数据，则原单不返回
         * 
         */
        if (!matchOrderEntryIdSet.isEmpty()) {
            for (DynamicObject dyn : dynamicObjects) {
                entryCol = dyn.getDynamicObjectCollection("materialentry");

                // The loop runs from the last index down, so removing a row does not shift the
                // indices still to be visited.
                for (int i = entryCol.size() - 1; i >= 0; i--) {
                    entry = entryCol.get(i);
                    
                    poEntryId = entry.getString("poentryid");
                    
                    if (!matchOrderEntryIdSet.contains(poEntryId)) {
                        // The row is removed from the loaded bill itself, so the bills returned
                        // carry only matching rows.
                        entryCol.remove(entry);
                    }
                }

                // Bills with no rows left are left out of the result.
                if (!entryCol.isEmpty()) {
                    newDynList.add(dyn);
                }
            }
        }

        // If no order line qualified, the loop above is skipped and an empty array comes back,
        // unlike the early return that hands back every bill.
        return newDynList.toArray(new DynamicObject[] {});
    }

}

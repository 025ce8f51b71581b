/*
 * Manages supplier purchase collaboration. It finds suppliers flagged as collaborating that have
 * no collaboration record, switches a supplier's flag on or off while keeping its collaboration
 * record in step, and lists the open documents that block switching a supplier off. Changes run
 * either directly or through background jobs: the dispatch methods build a JobInfo for the pur
 * app, and its params are read by PurSupplierCollUpdateTask (the SUPPLIERS key, where absence
 * means initialize) or by PurSupplierCollSyncBillTask (the BILLS key plus channel and batch size).
 * Both the direct path and the update task end in saveSupplierColl, which writes the record and
 * the supplier together. Purchase parameters supply the list and batch limits.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ParamUtil;

/**
 * 启用采购协同助手
 * <p>
 * 供应商协同记录 pur_suppliercollinfo：supplier、number、name、createorg、useorg、issuppliercoll（是否协同）；
 * 供应商 bd_supplier：issuppcolla（"1" 已启用协同）、status（"C" 已审核）、enable（"1" 可用）；
 * 单据同步记录 pur_suppliercollsync：billtype（单据类别，即单据id集合的键）、billid、channel（执行渠道id）、
 * batchno（批次号）、synctime。
 * 采购参数（eae607fb000143ac）：suppcollmaxreturn（列表最大返回数，默认10000）、suppcollbatchsize（同步批量，默认100）。
 */
public class PurSupplierCollInitiateHelper {

    public static final String ORDERBILLIDS = "orderbillids";
    public static final String ORDERCHANGEBILLIDS = "orderchangebillids";
    public static final String ACCEPTBILLIDS = "acceptbillids";
    public static final String RECEIPTBILLIDS = "receiptbillids";
    public static final String INBILLBILLIDS = "inbillbillids";
    /**
     * The bill sync task reads this key and stores its value as the channel on every sync record.
     * It reaches the task only through customParams.
     */
    public static final String EXECUTECHANNEL = "executechannel";
    /**
     * The bill sync task reads this key as the number of records per save. The value must parse as
     * an integer, and values below 1 are raised to 1.
     */
    public static final String BATCHSIZE = "batchsize";
    public static final String PROCESSSOURCE = "processsource";

    /** 任务参数：供应商id → 是否协同；没有时为初始化旧协同供应商 */
    static final String SUPPLIERS = "suppliers";
    /** 任务参数：单据类别 → 单据id集合 */
    static final String BILLS = "bills";

    private static final String COLL = "pur_suppliercollinfo";

    /**
     * 是否有已启用协同（issuppcolla="1"）但还没有协同记录的供应商
     */
    public static boolean verifyNeedInitialize() {
        // Returns true when the set difference computed by queryLegacySupplierIds is non-empty.
        // Each call runs two full queries.
        return !queryLegacySupplierIds().isEmpty();
    }

    /**
     * Computes a set difference: ids of suppliers with issuppcolla "1", minus every supplier
     * referenced by any collaboration record whatever its issuppliercoll value. Example: flagged
     * suppliers {1,2,3} with records for {2,9} leave {1,3}, and removing 9 changes nothing.
     */
    static Set<Long> queryLegacySupplierIds() {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id", new QFilter("issuppcolla", "=", "1").toArray())) {
            ids.add(row.getLong("id"));
        }
        for (DynamicObject row : QueryServiceHelper.query(COLL, "supplier", new QFilter[0])) {
            ids.remove(row.getLong("supplier"));
        }
        return ids;
    }

    /**
     * 发起初始化任务：为旧协同供应商建立协同记录
     */
    public static String dispatchInitializeSupplierCollTask() {
        // An empty params map means the task finds no SUPPLIERS entry and falls back to the legacy
        // supplier ids, enabling each one.
        return dispatch(PurSupplierCollUpdateTask.class, ResManager.loadKDString("初始化采购协同供应商",
                "PurSupplierCollInitiateHelper_0", "scm-pur-business"), new HashMap<>(4));
    }

    /**
     * 发起修改供应商协同标识的任务
     */
    public static String dispatchUpdateSupplierCollTask(Map<Long, Boolean> supplierMap, Map<String, String> customParams) {
        // customParams are copied first, so a caller key named suppliers is replaced by the
        // supplier map put next. The supplier map is copied, so later caller changes do not reach
        // the job.
        Map<String, Object> params = new HashMap<>(customParams);
        params.put(SUPPLIERS, new HashMap<>(supplierMap));
        return dispatch(PurSupplierCollUpdateTask.class, ResManager.loadKDString("修改供应商采购协同标识",
                "PurSupplierCollInitiateHelper_1", "scm-pur-business"), params);
    }

    /**
     * 发起启用采购协同单据同步任务
     */
    public static String dispatchExecuteBillTask(Map<String, Collection<String>> billMap, Map<String, String> customParams) {
        Map<String, Object> params = new HashMap<>(customParams);
        // LinkedHashMap keeps the caller's category order, which the sync task follows when it
        // flattens and numbers batches. Each id collection is copied into a list.
        Map<String, List<String>> bills = new LinkedHashMap<>(8);
        billMap.forEach((key, ids) -> bills.put(key, new ArrayList<>(ids)));
        params.put(BILLS, bills);
        return dispatch(PurSupplierCollSyncBillTask.class, ResManager.loadKDString("启用采购协同单据同步任务",
                "PurSupplierCollInitiateHelper_2", "scm-pur-business"), params);
    }

    /**
     * Shared by the three dispatch methods: it names the job, binds it to the pur app and to the
     * task class by name, and returns what ScheduleServiceHelper.dispatch returns.
     */
    private static String dispatch(Class<?> taskClass, String name, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(name);
        jobInfo.setAppId("pur");
        jobInfo.setTaskClassname(taskClass.getName());
        jobInfo.setParams(params);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * 立即修改供应商协同标识（没有协同记录的供应商新建记录）
     */
    public static void updateSupplierColl(Map<Long, Boolean> supplierMap, Map<String, String> customParams) {
        // Any value other than Boolean.TRUE, including null, switches collaboration off. Keys go
        // through toLong, so Long and numeric-string keys both work. Suppliers that no longer
        // exist are skipped by saveSupplierColl.
        for (Map.Entry<?, ?> entry : supplierMap.entrySet()) {
            saveSupplierColl(toLong(entry.getKey()), Boolean.TRUE.equals(entry.getValue()));
        }
    }

    /**
     * 为没有协同记录的供应商新建已启用协同的记录，返回新记录id → TRUE
     */
    public static Map<Long, Boolean> insertSupplierColl(Collection<Long> supplierIds, Map<String, String> customParams) {
        // The result's keys are collaboration record ids, not supplier ids. A supplier that
        // already has a record is left untouched, and a repeated id in the input is skipped the
        // second time because its record now exists.
        Map<Long, Boolean> result = new LinkedHashMap<>(supplierIds.size());
        for (Object id : supplierIds) {
            long supplierId = toLong(id);
            if (!QueryServiceHelper.exists(COLL, new QFilter("supplier", "=", supplierId).toArray())) {
                Object pk = saveSupplierColl(supplierId, true);
                if (pk != null) {
                    result.put(toLong(pk), Boolean.TRUE);
                }
            }
        }
        return result;
    }

    /**
     * 写入供应商的协同记录及供应商的协同标识，返回协同记录id；供应商不存在时返回null
     */
    static Object saveSupplierColl(long supplierId, boolean coll) {
        // A missing supplier returns before anything is written.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
        if (supplier == null) {
            return null;
        }
        DynamicObject[] infos = BusinessDataServiceHelper.load(COLL, "id,issuppliercoll",
                new QFilter("supplier", "=", supplierId).toArray());
        // The first existing record is reused. Only a new record gets the supplier's number, name
        // and organizations copied in.
        DynamicObject info = infos.length > 0 ? infos[0] : BusinessDataServiceHelper.newDynamicObject(COLL);
        if (infos.length == 0) {
            DynamicObject createOrg = supplier.getDynamicObject("createorg");
            DynamicObject useOrg = supplier.getDynamicObject("useorg");
            info.set("supplier", supplierId);
            info.set("number", supplier.getString("number"));
            info.set("name", supplier.getString("name"));
            // Organizations are set only when the supplier has a create organization, and the use
            // organization falls back to it when empty.
            if (createOrg != null) {
                info.set("createorg", createOrg.getPkValue());
                info.set("useorg", (useOrg != null ? useOrg : createOrg).getPkValue());
            }
        }
        info.set("issuppliercoll", coll);
        supplier.set("issuppcolla", coll ? "1" : "0");
        // The record is saved before the supplier, in two separate saves. Its pk is read after
        // saving, so a new record returns its assigned id.
        SaveServiceHelper.save(new DynamicObject[]{info});
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        return info.getPkValue();
    }

    /**
     * 供应商的未结单据（无法直接关闭协同）：供应商id → 提示信息；没有未结单据的供应商不在结果中
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<Long, String> querySuppplierTryColseInfo(Collection<Long> supplierIds) {
        // Maps each normalized long id back to the caller's element. Result keys are therefore the
        // objects the caller passed, even though query rows return long supplier ids.
        Map<Long, Object> keys = new HashMap<>(supplierIds.size());
        for (Object id : supplierIds) {
            keys.put(toLong(id), id);
        }
        String unconfirm = ConfirmStatusEnum.UNCONFIRM.getVal();
        // Each row is one document type: entity, open-document filter and display label. Purchase
        // orders count only when audited and unconfirmed. Delivery schedules count while a normal
        // entry still has base quantity above its summed outbound quantity. Other types count when
        // unconfirmed, and reconciliation bills must also have invstatus A.
        Object[][] checks = {
            {"pur_order", getSupplierInactiveCollMustQFilter().and("cfmstatus", "=", unconfirm),
                ResManager.loadKDString("采购订单", "PurSupplierCollInitiateHelper_3", "scm-pur-business")},
            {"pur_ordchange", new QFilter("cfmstatus", "=", unconfirm),
                ResManager.loadKDString("订单变更单", "PurSupplierCollInitiateHelper_4", "scm-pur-business")},
            {"pur_deliveryschedule", new QFilter("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal())
                .and(QFilter.of("materialentry.basicqty > materialentry.sumoutstockbaseqty")),
                ResManager.loadKDString("交货计划", "PurSupplierCollInitiateHelper_5", "scm-pur-business")},
            {"pur_accept_apply", new QFilter("cfmstatus", "=", unconfirm),
                ResManager.loadKDString("验收申请单", "PurSupplierCollInitiateHelper_6", "scm-pur-business")},
            {"pur_check", new QFilter("invstatus", "=", "A").and("cfmstatus", "=", unconfirm),
                ResManager.loadKDString("采购对账单", "PurSupplierCollInitiateHelper_7", "scm-pur-business")},
            {"pur_invoice", new QFilter("cfmstatus", "=", unconfirm),
                ResManager.loadKDString("发票签收单", "PurSupplierCollInitiateHelper_8", "scm-pur-business")}};
        Map<Object, Set<String>> bills = new LinkedHashMap<>(16);
        for (Object[] check : checks) {
            // Every check is narrowed to the requested suppliers. A supplier matched by several
            // rows of one type still gets that label only once, because the label set removes
            // duplicates.
            QFilter filter = ((QFilter) check[1]).and(new QFilter("supplier", "in", keys.keySet()));
            for (DynamicObject row : QueryServiceHelper.query((String) check[0], "supplier", filter.toArray())) {
                bills.computeIfAbsent(keys.get(row.getLong("supplier")), k -> new LinkedHashSet<>()).add((String) check[2]);
            }
        }
        Map result = new HashMap<>(bills.size());
        // Labels are joined with the enumeration comma in check order. For example, a supplier
        // with an unconfirmed order and an unconfirmed invoice gets both labels, in that order,
        // inside one message.
        bills.forEach((id, names) -> result.put(id, ResManager.loadKDString("存在未结单据：{0}",
                "PurSupplierCollInitiateHelper_9", "scm-pur-business", String.join("、", names))));
        return result;
    }

    /**
     * 可启用协同的供应商：已审核且可用
     */
    public static QFilter assembleAvailableSupplierQFilter() {
        return new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
    }

    /**
     * 当前用户有权限的采购组织
     */
    public static Collection<Long> assembleAvailablePurOrgUnits() {
        List<Long> orgIds = OrgUtil.getUserHasAllPurPermissionOrgs();
        // A null from OrgUtil becomes an empty list, so callers can iterate without a null check.
        return orgIds == null ? new ArrayList<>(0) : orgIds;
    }

    public static int getMaxReturnData() {
        return intParam("suppcollmaxreturn", 10000);
    }

    public static int getOpBatchCount() {
        return intParam("suppcollbatchsize", 100);
    }

    /**
     * Reads a purchase parameter as an int. Null or whitespace-only values give the default (10000
     * for max return, 100 for batch size), and surrounding spaces are trimmed. Any other
     * non-numeric text makes Integer.parseInt throw.
     */
    private static int intParam(String key, int defaultValue) {
        Object value = ParamUtil.getParamObj(ParamUtil.PUR_PARAM_ID, key);
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? defaultValue : Integer.parseInt(text);
    }

    /**
     * 未结项报表的必要条件：已审核的采购订单
     */
    public static QFilter getSupplierInactiveCollMustQFilter() {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
    }

    /**
     * Goes through String.valueOf, so Long, Integer and numeric-string keys from job params all
     * convert. Null becomes "null" and fails to parse.
     */
    static long toLong(Object value) {
        return Long.parseLong(String.valueOf(value));
    }
}

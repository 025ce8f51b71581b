/*
 * Builds the query filter for batch receiving from cached dialog parameters and stores it in the
 * context. Fixed conditions keep bills in orgs the user has permission on for pur_saloutstock, not
 * refused, not initial, audited, in common row status, and with rows still short on both receipt
 * and instock. Optional parameters add supplier, delivery dates, receiving org, material, PO
 * number, auto-receive and join channel conditions. Delivery dates default to a window from two
 * months back to one month ahead. The custom list of PO bill ids applies only when isFirst is null
 * or "0", and the finished filter is logged.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BillAssistUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.common.enums.LogstatusEnum;

import net.sf.json.JSONArray;

/**
 * 批量收货获取筛选条件
 * 
 */
public class BatchReceiveGetFilter implements IBatchReceiveGetFilter {

    private static Log log = LogFactory.getLog(BatchReceiveGetFilter.class);

    private static final long serialVersionUID = -2335103845654536832L;

    @SuppressWarnings("unchecked")
    @Override
    public void process(PurBatchReceiveContext context) {
        Map<String, String> cacheParams = context.getCacheParams();
        log.info("###开始构造查询条件");
        List<Long> orglist = OrgUtil.getUserHasPermissionOrgs("pur_saloutstock");
        QFilter filter = new QFilter("org", "in", orglist);
        // 非拒绝
        filter.and(new QFilter("logstatus", "!=", LogstatusEnum.REFUSED.getValue()));
        // 非期初
        filter.and(new QFilter("isinitial", "=", "0"));
        // 只显示审核状态
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        // 只显示行状态为"普通"的单据
        filter.and(new QFilter("materialentry.entrystatus", "=",
                BillEntryStatusEnum.COMMON.getVal()));
        // 只显示数量>收货数量+退货数量
        StringBuilder receiveQtySB = new StringBuilder();
        // The string is materialentry.qty>(materialentry.sumreceiptqty+materialentry.rejectqty),
        // parsed by QFilter.of. A row with qty 10, receipt 6 and reject 3 passes because 10 > 9;
        // with receipt 7 it fails.
        receiveQtySB.append("materialentry").append('.').append("qty").append('>').append('(')
                .append("materialentry").append('.').append("sumreceiptqty").append('+')
                .append("materialentry").append('.').append("rejectqty").append(')');
        filter.and(QFilter.of(receiveQtySB.toString()));
        // 只显示数量>入库数量+退货数量
        StringBuilder instockQtySB = new StringBuilder();
        // This is the same test against suminstockqty, and a row must pass both.
        instockQtySB.append("materialentry").append('.').append("qty").append('>').append('(')
                .append("materialentry").append('.').append("suminstockqty").append('+')
                .append("materialentry").append('.').append("rejectqty").append(')');
        filter.and(QFilter.of(instockQtySB.toString()));
        // 供应商
        String supplier = cacheParams.get("supplier");
        if (null != supplier && !supplier.isEmpty()) {
            // Long.parseLong throws NumberFormatException if the cached supplier is not numeric.
            filter.and(new QFilter("supplier", "=", Long.parseLong(supplier)));
        }

        Date now = TimeServiceHelper.now();
        // 交货日期从
        String delidateFrom = cacheParams.get("delidatefrom");
        if (null != delidateFrom && !delidateFrom.isEmpty()) {
            filter.and(new QFilter("delidate", ">=", DateUtil.string2date(delidateFrom, null)));

        } else {
            // 交货日期默认为：当前日期往前推两个月
            Date startDate =
                    DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(now, -2)),
                            null);
            // Without a "from" date, the lower bound is the formatted start date of the day two
            // months before now.
            filter.and(new QFilter("delidate", ">=", startDate));
        }
        // 交货日期到
        String delidate = cacheParams.get("delidate");
        if (null != delidate && !delidate.isEmpty()) {
            filter.and(new QFilter("delidate", "<=", DateUtil.string2date(delidate, null)));

        }
        String cacheKey = cacheParams.get("cacheKey");
        String poped = cacheParams.get(cacheKey);
        // The one-month-ahead upper bound is added unless the flag stored under cacheKey is "1"
        // and a "to" date was given. So with a "to" date but no "1" flag, both <= conditions apply
        // and the earlier date limits the result.
        if (!"1".equals(poped) || null == delidate || delidate.isEmpty()) {
            // 交货日期默认为：当前日期往后推一个月
            Date endDate =
                    DateUtil.string2date(DateUtil.getFormatEndDate(DateUtil.addMonth(now, 1)),
                            null);
            filter.and(new QFilter("delidate", "<=", endDate));
        }

        // 需求组织
        String rcvOrg = cacheParams.get("rcvorg");
        if (null != rcvOrg && !rcvOrg.trim().isEmpty()) {
            // The receiving org field name comes from BillAssistUtil and depends on the entity
            // key.
            filter.and(new QFilter(BillAssistUtil.getReceiveOrgKey(context.getEnttityKey()), "=",
                    Long.valueOf(rcvOrg)));
        }
        // 物料
        String material = cacheParams.get("material");
        if (null != material && !material.isEmpty()) {
            filter.and(new QFilter("materialentry.material", "=", Long.valueOf(material)));
        }
        // 采购订单号
        String pobillno = cacheParams.get("pobillno");
        if (null != pobillno && !pobillno.trim().isEmpty()) {
            filter.and(new QFilter("materialentry.pobillno", "=", pobillno));
        }

        boolean isautoreceive = ParamUtil.getBooleanParam("isautoreceive");
        // 自动收货参数
        if (isautoreceive) {
            // With auto-receive on, only rows whose autorecbillno is empty or a single space are
            // kept.
            filter.and(new QFilter("materialentry.autorecbillno", "=", "")
                    .or(new QFilter("materialentry.autorecbillno", "=", " ")));
        }

        // 业务接入渠道处理
        Object jointchanneldata = cacheParams.get("jointchanneldata");
        if (jointchanneldata == null) {
            // When no channel is cached, the default join channel id is used instead.
            jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
        }

        if (jointchanneldata != null) {
            // Rows with a blank channel id, or one equal to the chosen channel, are kept.
            filter.and(new QFilter("materialentry.jointdatachannelid", "=", "")
                    .or(new QFilter("materialentry.jointdatachannelid", "=", " "))
                    .or(new QFilter("materialentry.jointdatachannelid", "=", jointchanneldata)));
        }

        String isFirst = context.getIsFirst();
        Object customParamsObj = context.getCustomfilter();
        if ((isFirst == null || "0".equals(isFirst)) && customParamsObj != null) {
            List<Object> pobillIds =
                    (List<Object>) JSONArray.fromObject(URLDecoder.decode(customParamsObj.toString()));
            ArrayList<String> ids = new ArrayList<>();
            for (Object o : pobillIds) {
                ids.add(o.toString());
            }
            filter.and(new QFilter("materialentry.pobillid", "in", ids));
        }
        // BatchReceiveGetData.process reads this filter through getFilter, so this step must run
        // before it.
        context.setFilter(filter);
        log.info("###过滤条件" + filter.toString());
    }
}

/*
 * Answers goods-type business-type checks and looks up e-commerce order fields by key. Each method
 * issues a single query and maps a missing record to false or null.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单工具。
 * 业务类型 bd_biztype 的 isgoods（Boolean）为是即商品类采购；电商订单存于 mal_ecorder：platform（电商平台编码，
 * 同 EcPlatformEnum）、suborderid（商城子订单号）。
 */
public class MalNewOrderUtils {

    /**
     * 业务类型是否商品类；null 为否。
     */
    public static boolean checkIsGoodsBizType(DynamicObject bizType) {
        // The primary key is cast to Long, so this expects a business type keyed by a Long id. The
        // check itself is done by checkIsGoodsBizTypeId.
        return bizType != null && checkIsGoodsBizTypeId((Long) bizType.getPkValue());
    }

    /**
     * 业务类型 id 是否商品类；null 为否。
     */
    public static boolean checkIsGoodsBizTypeId(Long bizTypeId) {
        // True only when a business type with this id has isgoods set to true.
        return bizTypeId != null && QueryServiceHelper.exists("bd_biztype",
                new QFilter[] {new QFilter("id", "=", bizTypeId).and("isgoods", "=", Boolean.TRUE)});
    }

    /**
     * 电商订单（主键文本）在该平台下的商城子订单号；无则 null。
     */
    public static String getSubOrderId(String source, String ecOrder) {
        // The order key arrives as text and is trimmed before Long.valueOf. Text that is not a
        // number throws NumberFormatException.
        DynamicObject order = QueryServiceHelper.queryOne("mal_ecorder", "suborderid", new QFilter[] {
            new QFilter("id", "=", Long.valueOf(ecOrder.trim())).and("platform", "=", source)});
        String subOrderId = order == null ? null : order.getString("suborderid");
        // A blank or all-space sub-order number is treated the same as no record and returned as
        // null.
        return subOrderId == null || subOrderId.trim().isEmpty() ? null : subOrderId;
    }

    /**
     * 电商订单的平台编码；无此订单为 null。
     */
    public static String getPlatformByEcOrderPk(Long ecOrderPk) {
        DynamicObject order = QueryServiceHelper.queryOne("mal_ecorder", "platform",
                new QFilter[] {new QFilter("id", "=", ecOrderPk)});
        return order == null ? null : order.getString("platform");
    }
}

/*
 * Fixed interface-to-implementation lookup. One PurInvoiceServiceImpl instance is shared by every
 * caller, and any other class returns null.
 */
package kd.scm.pur.servicehelper;

import java.util.Map;

import kd.scm.pur.service.IPurInvoiceService;
import kd.scm.pur.service.impl.PurInvoiceServiceImpl;

/**
 * 采购服务工厂：按服务接口取实现
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = Map.of(IPurInvoiceService.class, new PurInvoiceServiceImpl());

    public static Object getService(Class<?> serviceClass) {
        return SERVICES.get(serviceClass);
    }
}

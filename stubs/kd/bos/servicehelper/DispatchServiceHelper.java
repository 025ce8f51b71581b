// Stand-in for the form platform: calls another app's service. The service is the class
// kd.<cloud>.<app>.service.<name> (an interface name IXxx maps to kd.<cloud>.<app>.service.impl.XxxImpl).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    /**
     * Loads the service class by name and calls it in-process, whereas the platform dispatches the
     * call to the named app's service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String base = "kd." + cloudId + "." + appId + ".service.";
        String className = serviceName.matches("I[A-Z].*") ? base + "impl." + serviceName.substring(1) + "Impl" : base + serviceName;
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + className, e);
        }
    }
}

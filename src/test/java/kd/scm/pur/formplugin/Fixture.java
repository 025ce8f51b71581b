/*
 * Test helpers. start gives each test a fresh store with user 1 logged into one org that has a
 * permission row. map builds an insertion-ordered map from alternating keys and values.
 */
package kd.scm.pur.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;

/**
 * 测试夹具：每个用例一个新会话（用户 1 登录到一个有权限的采购组织），以及键值对拼成的参数。
 */
public final class Fixture {

    private Fixture() {
    }

    /** 新会话：清空存储，用户 1 登录到有权限的组织，返回该组织。 */
    public static DynamicObject start() {
        Host.reset();
        DynamicObject org = Host.record("bos_org", "number", "O01", "name", "采购组织");
        Host.login(1L, (Long) org.getPkValue());
        Host.record("perm_userorg", "user", 1L, "org", org.getPkValue());
        return org;
    }

    /** 键值对拼成的有序参数（值可为 null）。 */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Expects an even count: an odd trailing key runs past the array end, and a key that is
        // not a String fails its cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

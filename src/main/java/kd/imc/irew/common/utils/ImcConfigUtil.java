/*
 * Reads the rows of the imc_config entity for one type into a key-to-value map; the single-key
 * lookup reuses that map.
 */
package kd.imc.irew.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云参数配置：按类型与键读取配置实体 imc_config 的值
 */
public class ImcConfigUtil {

    private static final String CONFIG_ENTITY = "imc_config";

    /**
     * 某类型的全部配置，键到值；没有时为空Map，不返回null
     */
    public static Map<String, String> getValue(String type) {
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "key,value",
                new QFilter[]{new QFilter("type", "=", type)})) {
            // If two rows share a key, the row read later wins.
            map.put(row.getString("key"), row.getString("value"));
        }
        return map;
    }

    /**
     * 某类型某键的值，未配置时为null
     */
    public static String getValue(String type, String key) {
        // Queries every row of the type on each call; nothing is cached between calls.
        return getValue(type).get(key);
    }
}

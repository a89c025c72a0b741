package kd.imc.irew.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.launcher.Host;
import kd.imc.irew.common.utils.DBUtils;

/** Test data through the launcher's loader; reset empties every table of the shared test database. */
public final class TestDb {
    private TestDb() {
    }

    public static void load(String json) throws Exception {
        Host.load(JSON.parseObject(json.replace('\'', '"'), Feature.OrderedField));
    }

    public static void reset() {
        for (Map<String, Object> t : DBUtils.query("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            DB.execute(null, "truncate table " + t.get("table_name"));
        }
    }
}

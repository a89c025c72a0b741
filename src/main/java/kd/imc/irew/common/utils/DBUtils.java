/*
 * Runs SQL through the platform DB API, by default on the "taxc" route, and returns each result
 * row as a map from column name to value. Oracle CLOB values are read fully into strings. The SQL
 * text and its JSON-serialised parameters are logged before each query.
 */
package kd.imc.irew.common.utils;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import oracle.sql.CLOB;

public class DBUtils {

    private static Log LOGGER = LogFactory.getLog(DBUtils.class);

    /**
     * Route used by every overload that takes no dbKey, and by execute.
     */
    private static final String DBKEY = "taxc";

    public static List<Map<String, Object>> query(String sql) {
        return query(DBKEY, sql);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        return query(DBKEY, sql, params);
    }

    /**
     * Row keys are lower-cased column names, except CLOB columns, whose keys are upper-cased; an
     * Oracle CLOB column "Content" is stored as "CONTENT". No rows give an empty list, and columns
     * sharing a name end up as a single map entry.
     */
    public static List<Map<String, Object>> query(String dbKey, String sql, Object[] params) {
        LOGGER.info("irew执行sql:" + sql);
        LOGGER.info("irew执行sql参数:" + getParamString(params));
        return DB.query(DBRoute.of(dbKey), sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>(8);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(8);
                for (int i = 0; i < columnCount; i++) {
                    String columnName = rsmd.getColumnName(i + 1);
                    Object columnValue = rs.getObject(columnName);
                    //兼容oracle，clob字段的列名转为大写
                    if (columnValue instanceof CLOB) {
                        row.put(columnName.toUpperCase(), readOracleClob((CLOB) columnValue));
                    } else {
                        row.put(columnName.toLowerCase(), columnValue);
                    }
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static List<Map<String, Object>> query(String dbKey, String sql) {
        return query(dbKey, sql, null);
    }

    /**
     * Null or unserialisable params log as "", so logging cannot make the query fail.
     */
    private static String getParamString(Object[] params) {
        if (params != null) {
            try {
                return SerializationUtils.toJsonString(params);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Reads the CLOB stream 1024 characters at a time until read returns -1. IOException is
     * wrapped in SQLException so it can leave the result-set lambda in query.
     */
    private static String readOracleClob(CLOB clob) throws SQLException {
        Reader reader = clob.getCharacterStream();
        StringBuilder buff = new StringBuilder();

        //缓存容器
        int blockSize = 1024;
        char[] block = new char[blockSize];
        int len;
        do {
            try {
                //循环读取序列到容器block中
                len = reader.read(block);
                if (len > 0) {
                    //追加容器buff中
                    buff.append(block, 0, len);
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            //未读到流末尾则循环读取
        } while (len != -1);
        return buff.toString();
    }


    /**
     * Runs on the default "taxc" route and returns whatever DB.execute reports.
     */
    public static boolean execute(String sql) {
        return DB.execute(DBRoute.of(DBKEY), sql);
    }

    //需要去除最后一个字符，因为最后加了一个逗号
    public static String getQueryFields(String... args) {
        // At least one argument is required: with none the builder is empty and subSequence(0, -1)
        // throws; ("a", "b") gives "a,b".
        StringBuilder queryFields = new StringBuilder();
        for (String arg : args) {
            queryFields.append(arg).append(',');
        }
        return queryFields.subSequence(0, queryFields.length() - 1).toString();
    }
}

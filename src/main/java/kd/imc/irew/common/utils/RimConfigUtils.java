/*
 * Holds configuration key names and reads their values through ImcConfigUtil, using the rim_config
 * type unless the caller passes another type.
 */
package kd.imc.irew.common.utils;

public class RimConfigUtils {
    /**
     * Used by the one-argument getConfig; the two-argument form takes any type, such as
     * type_rim_verify.
     */
    private static final String CONFIG_TYPE = "rim_config";


    public static final String sync_his = "sync_his";
    public static final String synchis_all = "synchis_all";
    /*获取历史数据配置*/
    public static final String his_pagesize = "synchis_pagesize";
    public static final String his_dealtimes = "his_dealtimes";
    public static final String url_replace = "url_replace";
    public static final String pdf_picture_threshold = "pdf_picture_threshold";
    public static final String show_uncheck = "show_uncheck";
    public static final String show_notcheck = "show_notcheck";
    public static final String original_state = "original_state";
    public static final String down_invoice_file = "down_invoice_file";
    /*验真结果保存字段配置*/
    public static final String verify_save = "verify_save";

    public static final String type_rim_verify = "rim_verify";

    /**
     * 获取配置项值
     *
     * @param key
     */
    public static String getConfig(String key) {
        return ImcConfigUtil.getValue(CONFIG_TYPE, key);
    }

    public static String getConfig(String type,String key) {
        return ImcConfigUtil.getValue(type, key);
    }

    /**
     * 判断是否是单元测试
     */
    public static boolean isUnitTest() {
        // Any non-null value under unit_test_flag turns on unit test mode, whatever its text, so a
        // stored "false" still returns true.
        return null != getConfig("unit_test_flag");
    }

}

package kd.imc.irew.common.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * @action 公共错误代码
 */
public class ErrorCodeConstant {

    /**
     * 成功
     */
    public static final ErrorCode SUCCESS
            = new ErrorCode("0000", ResManager.loadKDString("成功", "ErrorCodeConstant_0", "imc-irew-common"));

    /**
     * 未指定查询表
     */
    public static final ErrorCode TABLE_EMPTY
            = new ErrorCode("5000", ResManager.loadKDString("未指定查询表", "ErrorCodeConstant_1", "imc-irew-common"));

    /**
     * 未指定查询查询字段
     */
    public static final ErrorCode COLUMN_EMPTY
            = new ErrorCode("5001", ResManager.loadKDString("未指定查询查询字段", "ErrorCodeConstant_2", "imc-irew-common"));

    /**
     * 查询条件为空
     */
    public static final ErrorCode FILTER_EMPTY
            = new ErrorCode("5002", ResManager.loadKDString("查询条件为空", "ErrorCodeConstant_3", "imc-irew-common"));
}

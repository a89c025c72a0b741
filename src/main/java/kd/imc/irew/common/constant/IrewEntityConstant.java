/*
 * Holds the form identifiers for the warning engine, scheme, audit result and their logs; the
 * audit-result identifier is the entity queried and purged by the audit services.
 */
package kd.imc.irew.common.constant;

public class IrewEntityConstant {

    
    /**
     * 自定义引擎单据
     */
    public static final String CUSTOMIZE_ENGINE = "irew_engine";
    /**
     * 预警方案单据
     */
    public static final String WARNING_SCHEME = "irew_scheme";
    
    /**
     * 预警结果
     */
    public static final String AUDIT_RESULT = "irew_audit_result";
    /**
     * 预警方案日志
     */
    public static final String SCHEME_LOG = "irew_scheme_log";
    

    
    /**
     * 虚假查验日志
     */
    public static final String SCHEME_FALSE_LOG = "irew_false_check_log";
    
}

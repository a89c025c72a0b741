package kd.imc.irew.common.engine;

import java.util.Set;

/**
 * verifySystemEngin compares engine codes with equals, and the expense-term settings are read from
 * the engine numbered EXPENSETERM's code, so each code must match a stored engine number.
 */
public enum SysEngineEnum { 
	

	 CHECK("sys-001", "发票真伪查验"),
	 ORIGINAL("sys-002", "电子发票源文件"),
	 CANCEL("sys-003", "发票作废"),
	 REDFLUSH("sys-004", "发票红冲"),
	 MODIFY("sys-005", "发票手工修改"),
	 PERSONAL("sys-006", "个人发票"),
	 COMPANY("sys-007", "发票印章"),
	 TAXBLACK("sys-008", "税务黑名单"),
	 REUSE("sys-009", "发票重复使用"),
	 BLACKLIST("sys-010", "黑名单列表"),
	 SENSITIVEWORDLIST("sys-011","敏感词列表"),
	 EXPENSETERM("sys-012","报销期限校验"),
	 FALSEINVOICE("sys-013","虚开发票");
	
	private String engineCode;
	
	private String engineName;

	private SysEngineEnum( String engineCode,String engineName) {
		this.engineCode = engineCode;
		this.engineName = engineName;
	}

	public String getEngineCode() {
		return engineCode;
	}

	public String getEngineName() {
		return engineName;
	}
	
	/**
	 * 预设规则类型是否需要查验
	 * @param nums
	 * @return
	 */
	public static boolean needCheckTypeNums(Set<String> nums) {
		// These four rules are evaluated in verifySystemEngin before the needCheck type gate, so
		// they apply to any invoice type. nums must be non-null.
		if(nums.contains(MODIFY.getEngineCode())
				|| nums.contains(COMPANY.getEngineCode())
				|| nums.contains(REUSE.getEngineCode())
				|| nums.contains(EXPENSETERM.getEngineCode())){
			return false;
		}
		return true;
	}
}

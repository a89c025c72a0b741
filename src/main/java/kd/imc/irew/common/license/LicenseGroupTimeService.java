/*
 * Looks up a license group's validity range through the platform license helper. If the lookup
 * throws a runtime error, it logs the error and returns null instead.
 */
package kd.imc.irew.common.license;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 服务拆分鉴权功能
 */
public class LicenseGroupTimeService {
	private static Log LOGGER = LogFactory.getLog(LicenseGroupTimeService.class);

	public static Map<String, Date> getGroupTimeRange(Long groupId) {
		// Stays null when the helper throws, so callers must handle a null range.
		Map<String, Date> dateRange = null;
		try {
			dateRange = LicenseServiceHelper.getGroupTimeRange(groupId);
		} catch (RuntimeException e) {
			LOGGER.info("获取有效期时间出错{},{}",groupId,e.getMessage());
		}
		return dateRange;
	}

}

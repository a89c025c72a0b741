/*
 * Decides whether a form may open for the current tenant and organisation. It first marks the show
 * parameter to ignore license, then returns early for two named tenants or when a key derived from
 * the tenant id matches a stored config value. Otherwise it requires the organisation's tax number
 * and at least one bdm_invoice_permission row for that number with servergroup and authstate both
 * 1. If either is missing, it cancels the open with a message.
 */
package kd.imc.irew.common.license;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.imc.irew.common.utils.ImcConfigUtil;
import kd.imc.irew.common.utils.MD5;
import kd.imc.irew.common.utils.TenantUtils;

/**
 * 描述：授权服务
 */
public class LicenseService {
	private static Log LOGGER = LogFactory.getLog(LicenseService.class);

	public static void preOpenForm(PreOpenFormEventArgs e) {
		// Set on every call before any check, so the flag is present even when the open is later
		// cancelled.
		e.getFormShowParameter().setCustomParam("isIgnoreLicense", Boolean.TRUE);
		RequestContext request = RequestContext.get();
		String tenantId = request.getTenantId();
		//指定租户跳过校验
		if("baseline_smoke".equals(request.getTenantId())||"tenant_patchscm_smoke".equals(request.getTenantId())){
			return;
		}
		//租户鉴权密钥检查
		String key = MD5.md5Hex(tenantId + "<LICENSE_SALT>");
		Map<String, String> configMap = ImcConfigUtil.getValue("bdm_invoice_permission");
		// A missing config map or entry falls through to the tax number check instead of failing.
		if (configMap != null && key.equals(configMap.get("auth_type12"))) {
			return;
		}

		Long orgId = request.getOrgId();
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);

		//组织纳税人编号为空
		if (StringUtils.isEmpty(taxNo)) {
			LOGGER.info("许可控制当前组织{}税号为空", orgId);
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前组织未配置税号，请先前往'发票云-基础资料-企业信息'维护税号",
					"LicenseService_0", "imc-irew-common"));
			return;
		}

		QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
		QFilter groupFilter = new QFilter("servergroup", "=", "1");
		QFilter stateFilter = new QFilter("authstate", "=", "1");
		// Only whether matching rows exist matters; the selected columns are not read.
		DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission","id,orginfo.id as org_id,authstate", new QFilter[]{taxFilter, groupFilter, stateFilter});
		if (collect == null || collect.isEmpty()) {
			LOGGER.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
			e.setCancel(true);
			//没有发票云收票特性分组许可，请联系管理员
			e.setCancelMessage(ResManager.loadKDString("当前组织没有发票云收票特性分组许可，请联系管理员",
					"LicenseService_1", "imc-irew-common"));
		}
	}

	/**
	 * Returns 0 after logging when the license helper throws.
	 */
	private static int getCosmicLicenseNumber() {
		try {
			return LicenseServiceHelper.getTotalNumber("532");
		} catch (Exception e) {
			LOGGER.error("获取苍穹许可数量报错", e);
		}
		return 0;
	}
}

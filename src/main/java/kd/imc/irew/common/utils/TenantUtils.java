/*
 * Resolves an organisation's tax number, name and authtype, with a cache in front of bdm_org
 * queries. getTaxNoByOrgId reads the taxNo entry that getCompanyNameAndTaxNoByOrgId returns. That
 * method tries the cache first, then the organisation itself, then the organisations on its
 * longnumber path, and it caches only complete results. Both tenant number getters return a fixed
 * value.
 */
package kd.imc.irew.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class TenantUtils {
    private static final Log logger = LogFactory.getLog(TenantUtils.class);

    /**
     * Returned by both getTenantNo overloads whatever the argument.
     */
    public static final String DEF_TENANT_NO = " ";

    private static String cache_org_taxinfo = "cache_org_taxinfo";


    private static int cache_time_out = 300;


    /**
     * SaaS租户编号
     */
    public static final String getTenantNo(Long orgId) {
        return DEF_TENANT_NO;
    }

    /**
     * 当前租户
     */
    public static final String getTenantNo() {
        return DEF_TENANT_NO;
    }

    /**
     * 组织代码查询税号
     *
     * @param orgId
     */
    public static final String getTaxNoByOrgId(Long orgId) {
        // A null orgId returns null without touching cache or database; an unknown org also yields
        // null, since the map then has no taxNo entry.
        if (orgId == null) {
            return null;
        }
        String taxNo = getCompanyNameAndTaxNoByOrgId(orgId).get("taxNo");

        logger.info("获取组织{}税号{}", orgId,taxNo);

        return taxNo;
    }

    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        Map<String, String> map = new HashMap<>(4);
        // The cache key is the prefix plus the id, e.g. orgId 100 gives cache_org_taxinfo100; a
        // hit fills all three entries from the stored JSON without querying.
        String str = CacheHelper.get(cache_org_taxinfo + orgId);
        if (StringUtils.isNotEmpty(str)) {
            JSONObject json = JSONObject.parseObject(str);
            map.put("taxNo", json.getString("taxNo"));
            map.put("name", json.getString("name"));
            map.put("dkType", json.getString("dkType"));

            return map;
        }

        // On a cache miss the org is read by id; if no row matches, the returned map is empty.
        QFilter filter = new QFilter("id", "=", orgId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype", new QFilter[]{filter});
        if (!CollectionUtils.isEmpty(collection)) {
            DynamicObject obj = collection.get(0);
            String taxNo = obj.getString("tax_no");
            if (StringUtils.isNotEmpty(taxNo)) {
                map.put("taxNo", taxNo);
                map.put("name", obj.getString("name"));
                map.put("dkType", obj.getString("authtype"));
            } else {
                // 本组织无税号时，取长编码路径上层级最深且有税号的组织
                String longnumber = obj.getString("longnumber");
                // The fallback needs a longnumber with at least one dot; each segment is parsed as
                // an org id, so a non-numeric segment throws NumberFormatException.
                if (StringUtils.isNotEmpty(longnumber) && longnumber.indexOf('.') != -1) {
                    String[] orgs = longnumber.split("\\.");
                    Long[] longNumbers = new Long[orgs.length];
                    int i = 0;
                    for (String org : orgs) {
                        longNumbers[i++] = Long.parseLong(org);
                    }
                    QFilter pathFilter = new QFilter("id", "in", longNumbers);
                    // The query covers every org on the path, this one included; e.g. for path
                    // 1.20.300 where only 1 and 1.20 carry tax numbers, 1.20 is picked as the
                    // longer path.
                    DynamicObjectCollection pathOrgs = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype", new QFilter[]{pathFilter}, "longnumber");
                    int longNumberLength = 0;
                    // If no org on the path has a tax number, all three entries are set to empty
                    // strings instead of being left absent.
                    taxNo = "";
                    String taxName = "";
                    String dkType = "";
                    for (DynamicObject pathOrg : pathOrgs) {
                        String pathTaxNo = pathOrg.getString("tax_no");
                        int length = pathOrg.getString("longnumber").length();
                        if (StringUtils.isNotEmpty(pathTaxNo)) {
                            // The longest path with a tax number wins, which is the deepest org on
                            // the path; a blank number counts as none. Strict > keeps the first row
                            // among equal lengths.
                            if (length > longNumberLength) {
                                longNumberLength = length;
                                taxNo = pathTaxNo;
                                taxName = pathOrg.getString("name");
                                dkType = pathOrg.getString("authtype");
                            }
                        }
                    }
                    map.put("taxNo", taxNo);
                    map.put("name", taxName);
                    map.put("dkType", dkType);
                }
            }
        }
        // Only results with both a tax number and a name are cached, so empty fallbacks are
        // queried again on the next call; cache_time_out is the lifetime passed to CacheHelper.
        if (StringUtils.isNotEmpty(map.get("taxNo")) && StringUtils.isNotEmpty(map.get("name"))) {
            CacheHelper.put(cache_org_taxinfo + orgId, SerializationUtils.toJsonString(map), cache_time_out);
        }
        return map;
    }


}

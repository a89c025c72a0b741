/*
 * Calls an invoice cloud HTTP API on behalf of an organisation. Credentials come from the global
 * config or from an enabled per-organisation record, and they are exchanged for an access token
 * through an MD5-signed request. The token and its encryption key are cached under linked keys,
 * and JSON bodies are posted to URLs built from a message type plus that token. The msgType-taking
 * postAppJson and postCheckInvoice turn any exception into a result object with errcode and
 * description instead of throwing. In unit-test mode every post, including the token request,
 * returns a cached canned reply chosen by msgType, which is instance state overwritten by
 * postAppJson and getUrl.
 */
package kd.imc.irew.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.irew.common.constant.AwsFpyConstant;
import kd.imc.irew.common.invoice.checknew.model.CheckParam;
import kd.imc.irew.common.message.exception.MsgException;

import org.apache.commons.codec.binary.Base64;

public class AwsFpyService {

    private static Log LOGGER = LogFactory.getLog(AwsFpyService.class);
    private String baseUrl;

    private String proxy;

    /**
     * Set from RimConfigUtils in the constructor; when true, postAppJson(url, body) returns the
     * cached reply from getUnitTestResult instead of sending an HTTP request.
     */
    private boolean unitTest = false;
    /**
     * Last message type given to postAppJson or getUrl; read only by getUnitTestResult to build
     * the canned-reply cache key.
     */
    private String msgType;

    /**
     * Token entries are keyed by this prefix plus orgId; ENKEY_CACHE entries are keyed by prefix
     * plus token and hold that token's encrypt key, so encryptByToken can find the key from the
     * token alone.
     */
    private static String TOKEN_CACHE = "rim_aws_fpy_token:";
    private static String ENKEY_CACHE = "rim_enkey:";
    /**
     * Both cache entries written in getAccessToken(Long) use this lifetime, so a token and its
     * encrypt key are stored together.
     */
    private static int CACHE_TIME_OUT = 10 * 60;

    /**
     * Config group read by ImcConfigUtil.getValue for the default URL, the proxy and the global
     * credentials.
     */
    private static String config_type = "dim_imc_config_fpy";

    private AwsFpyService(String baseUrl, String proxy) {
        this.baseUrl = baseUrl;
        this.proxy = proxy;
        this.unitTest = RimConfigUtils.isUnitTest();
    }

    /**
     * Looks up "<type>_url"; for example type "abc" reads "abc_url" and then "abc_proxy". If the
     * URL is empty it falls back to the global config, and the type-specific proxy is not read at
     * all.
     */
    public static AwsFpyService newInstance(String type) {
        String url = RimConfigUtils.getConfig(type + "_url");
        if (StringUtils.isEmpty(url)) {
            return newInstance();
        }
        String proxy = RimConfigUtils.getConfig(type + "_proxy");
        return new AwsFpyService(url, proxy);
    }

    /**
     * The URL is taken from the "url" key, then "dim_imc_config_fpy_url", then a built-in default;
     * the proxy has no default and may be null.
     */
    public static AwsFpyService newInstance() {
        Map<String, String> map = ImcConfigUtil.getValue(config_type);
        String url = getValue(map, "url", "dim_imc_config_fpy_url");
        if (url == null) {
            url = "https://api-dev.invoicecloud.example/test";
        }
        String proxy = getValue(map, "proxy", "dim_imc_config_fpy_proxy");
        return new AwsFpyService(url, proxy);
    }

    /**
     * Adds traceId into the caller's body map, so the map passed in is modified. If getAccessToken
     * fails, url is still null in the error log. The fallback errcode 1132 is replaced by the code
     * and message of a MsgException.
     */
    public JSONObject postAppJson(String msgType, Long orgId, Map<String, Object> body) {
        this.msgType = msgType;
        String url = null;
        try {
            // 获取access_token
            String token = getAccessToken(orgId);
            //获取接口地址
            url = getUrl(msgType, token);
            //获取traceId
            body.put("traceId", RequestContext.get().getTraceId());

            LOGGER.info("请求发票云:" + url + " param:" + body);
            return postAppJson(url, JSONObject.toJSONString(body));
        } catch (Exception e) {
            LOGGER.error("请求发票云error:" + url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-irew-common"));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }
            return result;
        }
    }
    /**
     * orgId is read from extMap through string concatenation, so a missing entry becomes "null",
     * fails Long.parseLong and ends as an errcode 1132 result. checkParam.toString() must produce
     * JSON, because it is parsed before traceId is added.
     */
    public JSONObject postCheckInvoice(String msgType, CheckParam checkParam) {
        String url = null;
        Map<String, Object> extMap = checkParam.getExtMap();
        try {
            // 获取access_token
            String token = getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
            //获取接口地址
            url = getUrl(msgType, token);


            LOGGER.info("请求发票云:{}param:{}", url, checkParam);
            JSONObject checkParamJson = JSONObject.parseObject(checkParam.toString());
            checkParamJson.put("traceId", RequestContext.get().getTraceId());
            return postAppJson(url, checkParamJson.toJSONString());
        } catch (Exception e) {
            LOGGER.error("请求发票云error:" + url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-irew-common"));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }
            return result;
        }
    }


    /**
     * Sends the body through HttpUtil with the configured proxy and no extra headers. A response
     * that fastjson cannot parse is logged and rethrown as MsgException 1132.
     */
    public JSONObject postAppJson(String url, String body) throws IOException {
        String testResult = getUnitTestResult();
        if (!StringUtils.isEmpty(testResult)) {
            return JSONObject.parseObject(testResult);
        }
        String response = HttpUtil.doPostJson(url, proxy, null, body);
        try {
            return JSONObject.parseObject(response);
        } catch (Exception e) {
            LOGGER.error("postAppJson-Exception:" + response, e);
            throw new MsgException(e, "1132", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-irew-common"));
        }
    }

    /**
     * A cached token is returned at once. Otherwise credentials come from getAwsConfig, and none
     * for the org gives MsgException 0001. A new token is cached, together with its encrypt key
     * under ENKEY_CACHE plus the token, only when it is non-empty.
     */
    public String getAccessToken(Long orgId) throws IOException {
        String key = TOKEN_CACHE + orgId;
        String token = CacheHelper.get(key);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }

        JSONObject configResult = getAwsConfig(orgId);
        if (configResult == null) {
            LOGGER.error("当前组织未配置发票云接口参数，请先配置发票云接口参数");
            throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_1", "imc-irew-common"));
        }
        String clientId = configResult.getString("client_id");
        String clientSecret = configResult.getString("client_secret");
        String encrypt_key = configResult.getString("encrypt_key");
        String access_token = getAccessToken(clientId, clientSecret);
        if (StringUtils.isNotEmpty(access_token)) {
            CacheHelper.put(key, access_token, CACHE_TIME_OUT);
            CacheHelper.put(ENKEY_CACHE + access_token, encrypt_key, CACHE_TIME_OUT);
        }
        return access_token;
    }


    /**
     * The signature is the MD5 hex of clientId, clientSecret and the millisecond timestamp joined
     * in that order, so the secret itself is not sent. Only errcode "0000" yields access_token;
     * any other reply throws with the server's errcode and description.
     */
    public String getAccessToken(String clientId, String clientSecret) throws IOException {
        JSONObject param = new JSONObject();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        String url = baseUrl + "/base/oauth/token";
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        LOGGER.info("请求发票云token:" + url + " param:" + param.toJSONString());
        JSONObject resultObj = postAppJson(url, param.toJSONString());
        if ("0000".equals(resultObj.get("errcode"))) {
            return resultObj.getString("access_token");
        }
        LOGGER.info("请求发票云token失败:" + resultObj);
        throw new MsgException(resultObj.getString("errcode"), resultObj.getString("description"));
    }

    /**
     * The order is global config whose type is "1", then the enabled per-organisation record, then
     * the global config again, which may be null.
     */
    public JSONObject getAwsConfig(Long orgId) {
        // 优先级 全局配置(type为1) > 组织参数维护 > 全局配置

        //优先从配置中获取
        JSONObject globalConfig = getGlobalConfig();
        if (globalConfig != null && "1".equals(globalConfig.get("type"))) {
            return globalConfig;
        }
        // 根据组织获取启用的配置
        QFilter filter = null;
        if (orgId != null) {
            filter = new QFilter("org", "=", orgId);
        }
		QFilter enableQFilter = new QFilter("enable", "=", true);
        // queryOne yields a single row; only the three credential fields are copied into the
        // returned object.
        DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg",
            "taxregnum,firmname,client_id,client_secret,encrypt_key",
            new QFilter[] {filter,enableQFilter });
        if (configResult != null) {
            JSONObject result = new JSONObject();
            result.put("client_id", configResult.getString("client_id"));
            result.put("client_secret", configResult.getString("client_secret"));
            result.put("encrypt_key", configResult.getString("encrypt_key"));
            return result;
        }
        return globalConfig;

    }

    /**
     * Each value is looked up under its prefixed key first and then the short key. Null is
     * returned unless clientId, clientSecret and encryptKey are all non-empty. type may be null,
     * and then getAwsConfig does not let the global config take precedence.
     */
    public JSONObject getGlobalConfig() {
        Map<String, String> map = ImcConfigUtil.getValue(config_type);
        String clientId = getValue(map, "dim_imc_config_fpy_clientid", "clientid");
        String clientSecret = getValue(map, "dim_imc_config_fpy_clientsecret", "clientsecret");
        String encryptKey = getValue(map, "dim_imc_config_fpy_encryptkey", "encryptkey");
        String type = getValue(map, "dim_imc_config_fpy_type", "type");

        if (StringUtils.isEmpty(clientId)) {
            LOGGER.error(config_type + "_clientId配置为空");
            return null;
        }
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret) || StringUtils.isEmpty(encryptKey))
            return null;
        JSONObject result = new JSONObject();
        result.put("client_id", clientId);
        result.put("client_secret", clientSecret);
        result.put("encrypt_key", encryptKey);
        result.put("type", type);
        return result;
    }

    /**
     * Message types that map to an event type share EVENT_TYPE_URL with an eventType parameter.
     * Others use their own path, where the token is joined with "&" if the path already has a
     * query; for example "/x?a=1" gives baseUrl + "/x?a=1&access_token=T".
     */
    public String getUrl(String type, String token) {
        this.msgType = type;
        String eventType = AwsFpyConstant.getEventType(type);
        if (StringUtils.isNotEmpty(eventType)) {
            return this.baseUrl + AwsFpyConstant.EVENT_TYPE_URL + "?access_token=" + token + "&eventType=" + eventType;
        }
        String path = AwsFpyConstant.getUrl(type);
        if (StringUtils.contains(path, "?")) {
            return this.baseUrl + path + "&access_token=" + token;
        }
        return this.baseUrl + path + "?access_token=" + token;
    }

    /**
     * Plain endpoint URL with no token, for calls made without authentication.
     */
    public String getUrl(String type) {
        return this.baseUrl + AwsFpyConstant.getUrl(type);
    }


    /**
     * The key is found by token in the cache; appending "" turns a missing key into "null", whose
     * length 4 fails the check. The check counts characters while AES needs 16 bytes, so a
     * non-ASCII key fails at init and becomes MsgException. The ciphertext is returned
     * Base64-encoded.
     */
    public String encryptByToken(String content, String token) {
        String encryptkey = CacheHelper.get(ENKEY_CACHE + token) + "";
        if (encryptkey.length() != 16) {
            LOGGER.error("发票云请求参数加密错误：密钥长度" + encryptkey.length());
            return "";
        }
        try {
            byte[] raw = encryptkey.getBytes(StandardCharsets.UTF_8.name());
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // The cipher transformation is this character sequence appended to "AES/".
            char[] transformationChars = new char[] {'E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd',
                'i', 'n', 'g'};
            Cipher cipher = Cipher.getInstance("AES/" + String.valueOf(transformationChars));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8.name()));
            return new Base64().encodeToString(encrypted);
        } catch (Exception e) {
            LOGGER.error("请求发票云参数加密失败", e);
            throw new MsgException(e, ResManager.loadKDString("请求发票云参数加密失败", "AwsFpyService_2", "imc-irew-common"));
        }
    }

    /**
     * Same encryption as encryptByToken, but with the key passed in directly; encryptkey must be
     * non-null because its length is read before the try.
     */
    public String encrypt(String content, String encryptkey) {

        if (encryptkey.length() != 16) {
            LOGGER.error("发票云请求参数加密错误：密钥长度" + encryptkey.length());
            return "";
        }
        try {
            byte[] raw = encryptkey.getBytes(StandardCharsets.UTF_8.name());
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            char[] transformationChars = new char[] {'E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd',
                'i', 'n', 'g'};
            Cipher cipher = Cipher.getInstance("AES/" + String.valueOf(transformationChars));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8.name()));
            return new Base64().encodeToString(encrypted);
        } catch (Exception e) {
            LOGGER.error("请求发票云参数加密失败", e);
            throw new MsgException(e, ResManager.loadKDString("请求发票云参数加密失败", "AwsFpyService_2", "imc-irew-common"));
        }
    }

    public String getProxy() {
        return proxy;
    }

    /**
     * Returns the value of the first key whose value is non-null. An empty string counts as found
     * and stops the search, and map must be non-null.
     */
    public static String getValue(Map<String, String> map, String... keys) {
        for (String key : keys) {
            String value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The canned reply is stored under "Aws-" plus msgType; it is null when not in unit-test mode
     * or when no message type is set.
     */
    private String getUnitTestResult() {
        if (unitTest && !StringUtils.isEmpty(msgType)) {
            return CacheHelper.get("Aws-" + msgType);
        }
        return null;
    }

}

/*
 * Sends single HTTP requests through Apache HttpClient: GET, POST with a caller-built entity, JSON
 * POST, and multipart POST with an optional file stream. Every call builds its own client through
 * getConnection, with the class default timeouts or the ones passed in and an optional "host:port"
 * proxy. It then runs one request and reads the response body into a String. In finally it closes
 * the response, aborts and releases the request and closes the client, so no connection outlives a
 * call. The POST paths add the current RequestContext tenant and trace ids as headers and turn
 * failures into MsgException codes 1022 (timeouts) and 1021 (others), while doGet logs failures
 * and returns null.
 */
package kd.imc.irew.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.irew.common.message.exception.MsgException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    private static Log logger = LogFactory.getLog(HttpUtil.class);
    /**
     * 超时时间(毫秒)
     */
    private static int connectTimeout = 20000;
    /**
     * Default read timeout in milliseconds (60 s); together with connectTimeout (20 s) it is used
     * by every overload that takes no explicit timeouts.
     */
    private static int socketTimeout = 60000;


    /**
     * Keeps the default timeouts but lets the caller decide whether redirects are followed.
     */
    public static CloseableHttpClient getConnection(String proxy, boolean redirectsEnabled){
        return getConnection(proxy,redirectsEnabled,connectTimeout,socketTimeout);
    }

    public static CloseableHttpClient getConnection(String proxy){
        return getConnection(proxy,true,connectTimeout,socketTimeout);
    }

    /**
     * Builds a new, unshared client whose default RequestConfig applies the given connect and read
     * timeouts (milliseconds) and the redirect flag to every request it executes; the caller owns
     * it and must close it, as each method below does in finally.
     */
    public static CloseableHttpClient getConnection(String proxy, boolean redirectsEnabled, int connectTime,int readTime){
        // 1200 * 1000 ms is 1,200,000 ms, i.e. 20 minutes, fixed whatever the arguments are.
        int connectionRequestTimeout = 1200 * 1000;// requestTimeout 从连接池获取连接的timeout
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setConnectTimeout(connectTime)
                .setSocketTimeout(readTime)
                .setRedirectsEnabled(redirectsEnabled)
                .build();
        HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
        // A null or empty proxy leaves the client connecting directly.
        if (StringUtils.isNotEmpty(proxy)){
            // 代理格式 host:port
            String [] values = proxy.trim().split(":");
            // Only the first two parts are read: "proxyhost:8080" gives host "proxyhost" and port
            // 8080, "proxyhost:80:x" ignores ":x", and "proxyhost" alone fails here; a non-numeric
            // port makes Integer.parseInt throw NumberFormatException instead.
            if (values.length<2){
                throw new KDBizException(ResManager.loadKDString("代理配置格式错误", "HttpUtil_0", "imc-irew-common",new Object[0]));
            }
            HttpHost httpHost = new HttpHost(values[0],Integer.parseInt(values[1]));
            httpClientBuilder.setProxy(httpHost);
        }
        return httpClientBuilder.build();
    }

    /**
     * 发送 get请求
     *
     * @param url
     * @param proxy
     */
    public static String doGet(String url,String proxy) {
        //创建httpget.
        HttpGet httpGet = getHttpGet(url);
        // Built before the try, so a malformed URL (MsgException from getHttpGet) or a bad proxy
        // string is thrown to the caller rather than turned into null.
        CloseableHttpClient httpclient = getConnection(proxy);
        CloseableHttpResponse response = null;
        try {
            // 执行get请求.
            response = httpclient.execute(httpGet);
            // 判断返回状态是否为200
            int statusCode = response.getStatusLine().getStatusCode();
            // Any other status, including an unfollowed redirect or a 4xx/5xx, yields null with
            // only the status logged; the body is not read.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                // Without an explicit charset EntityUtils decodes with the charset the response
                // declares, falling back to ISO-8859-1.
                String result = EntityUtils.toString(resEntity);
                EntityUtils.consume(resEntity);
                return result;
            }else{
                logger.info("doGet:{},{}",url,statusCode);
                return null;
            }
        } catch (IOException e) {
            // An IOException, timeouts included, is logged and the method falls through to the
            // null at the end once finally has run.
            logger.error("Failed to post get.",e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                logger.error("",e);
            }
            // Runs even after a successful read, and closes this call's client. Failures here are
            // only logged, so they cannot replace the returned value.
            try {
                httpGet.abort();
                httpGet.releaseConnection();
                httpclient.close();
            }catch (Exception e){
                logger.error("",e);
            }
        }
        return null;
    }

    /**
     * Returns the whole response body whatever the status code, or "" when the response has no
     * entity. The body is rebuilt line by line with the platform separator after each line, so
     * "a\r\nb" becomes "a\nb\n" on Linux. Elapsed time is logged only on success.
     */
    public static String doPost(String url,String proxy,Map<String, String> headers,HttpEntity httpEntity,int connectTime,int readTime) throws IOException {
        long start = System.currentTimeMillis();
        // 创建httpPost
        CloseableHttpClient client = getConnection(proxy,true,connectTime,readTime);
        HttpPost post = new HttpPost(url);
        post.setProtocolVersion(HttpVersion.HTTP_1_0);
        CloseableHttpResponse response = null;
        String rs = "";
        BufferedReader in = null;
        try {
            // Caller headers are copied as given; only a null map adds "Connection: close", so a
            // caller map must carry that header itself if wanted.
            if(headers!=null){
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    post.setHeader(entry.getKey(), entry.getValue());
                }
            }else{
                post.setHeader("Connection","close");
            }

            // Set after the caller headers, so these two overwrite same-named caller headers;
            // skipped when there is no current request context.
            RequestContext request = RequestContext.get();
            if (request != null){
                post.setHeader("tenantId", request.getTenantId());
                post.setHeader("traceId", request.getTraceId());
            }

            post.setEntity(httpEntity);
            response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                in = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8.name()));
                StringBuilder sb = new StringBuilder();
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line).append(NL);
                }
                rs = sb.toString();
                EntityUtils.consume(entity);
            }

        }catch (ConnectTimeoutException e){
            logger.info("请求超时，ConnectTimeout:{}ms-{}",connectTime,url);
            throw new MsgException("1022", ResManager.loadKDString("请求连接超时,请稍后再试", "HttpUtil_1", "imc-irew-common",new Object[0]));
        }catch (SocketTimeoutException e){
            logger.info("请求超时，SocketTimeout:{}ms-{}",readTime,url);
            throw new MsgException("1022", ResManager.loadKDString("请求处理超时,请稍后再试", "HttpUtil_2", "imc-irew-common",new Object[0]));
        }catch (Exception e){
            logger.error("doPost-Exception",e);
            throw new MsgException("1021", ResManager.loadKDString("连接被拒绝", "HttpUtil_3", "imc-irew-common",new Object[0]));
        }finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                logger.error("",e);
            }
            // An IOException from this close is not caught and reaches the caller.
            if (in != null) {
                in.close();
            }
            try {
                post.abort();
                post.releaseConnection();
                client.close();
            }catch (Exception e){
                logger.error("",e);
            }
        }
        logger.info("HttpUtil-doPost:"+url+" proxy:"+proxy+" 耗时："+(System.currentTimeMillis()-start));
        return rs;
    }

    public static String doPost(String url,String proxy, Map<String, String> headers,HttpEntity httpEntity) throws IOException {
        return doPost(url,proxy,headers,httpEntity,connectTimeout,socketTimeout);
    }

    /**
     * A null map is replaced by a new one, so doPost's Connection: close default never applies
     * here; a non-null map is changed in place, with its Content-Type and Accept overwritten by
     * application/json. The body is encoded as UTF-8.
     */
    public static String doPostJson(String url,String proxy,Map<String, String> headers,String body, int connectTime,int readTime) throws IOException {
        if(headers==null){
            headers = new HashMap<>();
        }
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return doPost(url,proxy,headers,new StringEntity(body, StandardCharsets.UTF_8.name()),connectTime,readTime);
    }

    public static String doPostJson(String url,String proxy,Map<String, String> headers,String body) throws IOException {
        return doPostJson(url,proxy,headers,body,connectTimeout,socketTimeout);
    }
    /**
     * 参数中传文件类型数据及其他
     * @param url
     * @param proxy
     * @param headers
     * @param inputStream
     * @param fileName
     * @param bodyMap
     * @param connectionTimeout
     * @param readTimeout
     * @return
     * @throws Exception
     */
    public static String postFormData(String url,String proxy, Map<String, String> headers,InputStream inputStream,String fileName,Map<String, Object> bodyMap,int connectionTimeout,int readTimeout) throws Exception {
        // start ties the two info lines of one call together and is the base for the elapsed
        // milliseconds.
        long start = System.currentTimeMillis();
        logger.info("postFormData:{}:{},proxy:{}",start,url,proxy);

        CloseableHttpClient httpclient = getConnection(proxy, true,connectionTimeout,readTimeout);
        // 创建httpPost
        HttpPost httppost = new HttpPost(url);
        CloseableHttpResponse response = null;
        try {
            // Unlike doPost, a null or empty map adds nothing, not even Connection: close, and the
            // protocol version stays at the client default.
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httppost.setHeader(entry.getKey(), entry.getValue());
                }
            }

            RequestContext request = RequestContext.get();
            if (request != null){
                httppost.setHeader("tenantId", request.getTenantId());
                httppost.setHeader("traceId", request.getTraceId());
            }
            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                // The stream becomes a part named "file" carrying fileName; a null stream simply
                // omits it, so a form of bodyMap fields alone is allowed.
                if(inputStream!=null){
                    builder.addBinaryBody(
                            "file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName
                    );
                }

                if (bodyMap != null) {
                    for (Map.Entry<String, Object> entry : bodyMap.entrySet()) {
                        // Null values are dropped, byte[] values become binary parts reusing
                        // fileName, and every other value is cast to String, so an Integer value
                        // throws ClassCastException, which the outer catch turns into code 1021.
                        if(entry.getValue()==null) {
                            continue;
                        }
                        if (entry.getValue() instanceof byte[]) {
                            builder.addBinaryBody(
                                    entry.getKey(),
                                    (byte[])entry.getValue(),
                                    ContentType.MULTIPART_FORM_DATA, fileName
                            );
                        } else {
                            builder.addTextBody(entry.getKey(), (String) entry.getValue());
                        }
                    }
                }
                HttpEntity entity = builder.build();
                // 把文件加到HTTP的post请求中
                httppost.setEntity(entity);

                response = httpclient.execute(httppost);
                // 判断返回状态是否为200
                int statusCode = response.getStatusLine().getStatusCode();
                logger.info("postFormData:{},{},{}ms,statusCode:{},proxy:{}",start,url, System.currentTimeMillis()-start,statusCode,proxy);
                // As in doGet, only status 200 returns the body; any other status returns null
                // after the status is logged above.
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity resEntity = response.getEntity();
                    String result = EntityUtils.toString(resEntity);
                    EntityUtils.consume(resEntity);
                    return result;
                }else{
                    return null;
                }

            } catch (ConnectTimeoutException e){
                logger.info("请求超时，ConnectTimeout:{}ms-{}",connectionTimeout,url);
                throw new MsgException("1022", ResManager.loadKDString("请求连接超时,请稍后再试", "HttpUtil_1", "imc-irew-common",new Object[0]));
            }catch (SocketTimeoutException e){
                logger.info("请求超时，SocketTimeout:{}ms-{}",readTimeout,url);
                throw new MsgException("1022", ResManager.loadKDString("请求处理超时,请稍后再试", "HttpUtil_2", "imc-irew-common",new Object[0]));
            }
        } catch (Exception e) {
            logger.info("postFormData:{} exception:{}-" + e,start,url);
            // A MsgException from the inner timeout handlers is rethrown as is, keeping code 1022;
            // anything else, from building the entity to executing the request, becomes code 1021.
            throw e instanceof MsgException ? (MsgException) e : new MsgException("1021", ResManager.loadKDString("连接被拒绝", "HttpUtil_3", "imc-irew-common",new Object[0]));
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                logger.error("",e);
            }
            try {
                httppost.abort();
                httppost.releaseConnection();
                httpclient.close();
            }catch (Exception e){
                logger.error("",e);
            }
            // The caller's stream is closed here on every path, success or failure, so it must not
            // be reused afterwards; a failure to close is ignored.
            if(inputStream!=null){
                try {
                    inputStream.close();
                }catch (IOException e){
                }
            }
        }
    }


    /**
     * Parses the URL through URIBuilder without adding parameters; a URISyntaxException becomes
     * MsgException code "0009" whose message includes the URL.
     */
    public static HttpGet getHttpGet(String url) {
        URIBuilder builder = null;
        HttpGet httpGet = null;
        try {
            builder = new URIBuilder(url);
            httpGet = new HttpGet(builder.build()); // 设置URL地址
        } catch (URISyntaxException e) {
            throw new MsgException(e, "0009", String.format(ResManager.loadKDString("url错误:%s", "HttpUtil_4", "imc-irew-common",new Object[0]),url));
        }

        return httpGet;
    }
}

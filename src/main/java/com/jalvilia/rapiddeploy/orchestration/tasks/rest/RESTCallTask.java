/*
 * Performs one configurable HTTP call as a job task, driven by the task parameters whose keys are
 * the constants below. initTask builds an Apache HttpClient with a shared connect and socket
 * timeout, cookies ignored, and an HTTPS socket factory chosen from Docker TLS files, a key/trust
 * store pair, or the system default. runTask then appends query parameters to the URL, builds the
 * method (attaching any POST/PUT body), adds headers and executes it. The response is stored
 * either as text in a job parameter or as bytes in a file. initTask must run first or the plain
 * default client is used.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.rest;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.ssl.AuthSSLProtocolSocketFactory;
import com.jalvilia.rapiddeploy.utilities.ssl.DockerProtocolSocketFactory;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Header, query and form parameters each arrive as one string plus two regexes, one splitting
 * entries and one splitting key from value.
 */
public class RESTCallTask extends AbstractJalviLiaTask {

    /**
     * Key and trust store settings for mutual TLS; all four must be non-blank for that factory to
     * be chosen.
     */
    private static final String SSL_TRUST_STORE_PASSWORD = "sslTrustStorePassword";
    private static final String SSL_TRUST_STORE_URL = "sslTrustStoreURL";
    private static final String SSL_KEY_STORE_PASSWORD = "sslKeyStorePassword";
    private static final String SSL_KEY_STORE_URL = "sslKeyStoreURL";
    private static final String REST_HTTP_METHOD = "restHttpMethod";
    private static final String REST_SERVICE_URL = "restServiceURL";
    private static final String CONNECTION_TIMEOUT_SECS = "connectionTimeoutSecs";
    /**
     * Docker TLS client files given as URLs; all three must be non-blank, and when they are they
     * win over the key/trust store settings.
     */
    private static final String DOCKER_PRIV_KEY_URL = "dockerPrivateKeyURL";
    private static final String DOCKER_CERTIFICATE_URL = "dockerCertificateURL";
    private static final String DOCKER_CA_CERTIFICATE_URL = "dockerCACertificateURL";

    /**
     * Selects the binary response path, which writes to a file instead of a job parameter.
     */
    private static final String BINARY_RESPONSE = "binaryResponse";
    private static final String LOG_RESPONSE_BODY = "logResponseBody";

    /**
     * The text output parameter holds the name of the job parameter that receives the body, not
     * the body itself.
     */
    private static final String RESPONSE_TEXT_OUTPUT_PARAM = "responseTextOutputParam";
    private static final String RESPONSE_DATA_OUTPUT_FILE_PATH = "responseDataOutputFilePath";

    /**
     * The text input parameter likewise names a job parameter whose value becomes the request
     * body.
     */
    private static final String REQUEST_TEXT_INPUT_PARAM = "requestTextInputParam";
    private static final String REQUEST_DATA_INPUT_FILE_PATH = "requestDataInputFilePath";
    private static final String REQUEST_CONTENT_TYPE = "requestContentType";

    /**
     * Header entries such as "A:1;B:2" with split regex ";" and key/value regex ":"; regex
     * metacharacters such as "|" must be escaped.
     */
    private static final String HEADER_PARAMS_VALUE = "headerParamsValue";
    private static final String HEADER_PARAMS_SPLIT_REGEX = "headerParamsSplitRegex";
    private static final String HEADER_KEY_VALUE_SPLIT_REGEX = "headerKeyValueSplitRegex";

    private static final String QUERY_PARAMS_VALUE = "queryParamsValue";
    private static final String QUERY_PARAMS_SPLIT_REGEX = "queryParamsSplitRegex";
    private static final String QUERY_KEY_VALUE_SPLIT_REGEX = "queryKeyValueSplitRegex";

    private static final String POST_PARAMS_VALUE = "postParamsValue";
    private static final String POST_PARAMS_SPLIT_REGEX = "postParamsSplitRegex";
    private static final String POST_KEY_VALUE_SPLIT_REGEX = "postKeyValueSplitRegex";

    /**
     * Starts as a default client so getClient never returns null, and is replaced in initTask by
     * the configured client.
     */
    private CloseableHttpClient client = HttpClients.createDefault();

    /**
     * LOG_RESPONSE_BODY is listed as required although runTask also supplies "true" as its
     * fallback when reading it.
     */
    public RESTCallTask() {
        super();
        getRequiredTaskParams().add(REST_SERVICE_URL);
        getRequiredTaskParams().add(REST_HTTP_METHOD);
        getRequiredTaskParams().add(LOG_RESPONSE_BODY);
    }

    @Override
    public void initTask(Map<String, Object> pjobParameters) throws Throwable {
        super.initTask(pjobParameters);
        // The fallback "15" is passed to getTaskParameter, and timeoutMs below holds the same
        // value in milliseconds for when parsing fails.
        String timeSecs = getTaskParameter(CONNECTION_TIMEOUT_SECS, "15");
        int timeoutMs = 15000; //default 15 secs
        try {
            getLog().info("Setting HTTP connection timeout: " + timeSecs + " secs.");
            // Example: "30" gives 30000 ms and " 20 " is trimmed to 20000 ms; "abc" throws
            // NumberFormatException, so timeoutMs stays at 15000.
            timeoutMs = Integer.parseInt(timeSecs.trim()) * 1000;
        } catch (NumberFormatException e) {
            getLog().warn(e.getMessage(), e);
            getLog().info("Setting DEFAULT HTTP connection timeout 15 secs.");
        }
        // One value serves as both connect and socket timeout, so a 30 s setting caps connecting
        // and each wait for data at 30 s; ignoring cookies keeps no session state between
        // responses.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
        SSLConnectionSocketFactory sslsf;
        // Only the scheme is used here; a malformed service URL throws from initTask, before any
        // request is built.
        URL url = (new URI(getTaskParameter(REST_SERVICE_URL))).toURL();
        if (url.getProtocol().equalsIgnoreCase("https")) {
            // The Docker branch is tested first, so a task that sets both Docker files and stores
            // uses the Docker factory.
            if (StringUtils.isNotBlank(getTaskParameter(DOCKER_PRIV_KEY_URL))
                    && StringUtils.isNotBlank(getTaskParameter(DOCKER_CERTIFICATE_URL))
                    && StringUtils.isNotBlank(getTaskParameter(DOCKER_CA_CERTIFICATE_URL))) {
                getLog().info("Using Docker TLS SSL socket factory.");
                sslsf = new DockerProtocolSocketFactory(
                        (new URI(getTaskParameter(DOCKER_PRIV_KEY_URL))).toURL(),
                        (new URI(getTaskParameter(DOCKER_CERTIFICATE_URL))).toURL(),
                        (new URI(getTaskParameter(DOCKER_CA_CERTIFICATE_URL))).toURL())
                        .createSSLConnectionSocketFactory();
            } else if (StringUtils.isNotBlank(getTaskParameter(SSL_KEY_STORE_URL))
                    && StringUtils.isNotBlank(getTaskParameter(SSL_KEY_STORE_PASSWORD))
                    && StringUtils.isNotBlank(getTaskParameter(SSL_TRUST_STORE_URL))
                    && StringUtils.isNotBlank(getTaskParameter(SSL_TRUST_STORE_PASSWORD))) {
                getLog().info("Using mutual TLS (Auth) SSL socket factory.");
                // Store locations are parsed as URIs and passed as URLs, passwords as plain
                // strings; a malformed location throws here.
                AuthSSLProtocolSocketFactory authFactory = new AuthSSLProtocolSocketFactory(
                        (new URI(getTaskParameter(SSL_KEY_STORE_URL))).toURL(),
                        getTaskParameter(SSL_KEY_STORE_PASSWORD),
                        (new URI(getTaskParameter(SSL_TRUST_STORE_URL))).toURL(),
                        getTaskParameter(SSL_TRUST_STORE_PASSWORD));
                sslsf = authFactory.createSSLConnectionSocketFactory();
            } else {
                getLog().info("Using system default SSL socket factory.");
                sslsf = SSLConnectionSocketFactory.getSystemSocketFactory();
            }
        } else {
            // Plain http URLs still register the system factory under "https" so the registry
            // below always holds both schemes.
            sslsf = SSLConnectionSocketFactory.getSystemSocketFactory();
        }
        // The connection manager picks a socket factory by the request's scheme name, so the
        // factory chosen above only applies to https requests.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        // BasicHttpClientConnectionManager keeps a single connection, which fits the one request
        // this task sends.
        client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(registry))
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    /**
     * runTask obtains the client only through this method, so subclasses can supply their own.
     */
    protected CloseableHttpClient getClient() {
        return client;
    }

    /**
     * Matches the verb case-insensitively; POST and PUT bodies are attached here, before runTask
     * adds the user headers.
     */
    protected HttpRequestBase getMethod(String urlString) throws Exception {
        String restHttpMethod = getTaskParameter(REST_HTTP_METHOD);
        if (StringUtils.isNotBlank(restHttpMethod)) {
            if (restHttpMethod.equalsIgnoreCase("GET")) {
                getLog().info("Returning GET Method.");
                return new HttpGet(urlString);
            } else if (restHttpMethod.equalsIgnoreCase("POST")) {
                getLog().info("Returning POST Method.");
                return preparePostMethod(new HttpPost(urlString));
            } else if (restHttpMethod.equalsIgnoreCase("PUT")) {
                getLog().info("Returning PUT Method.");
                return preparePutMethod(new HttpPut(urlString));
            } else if (restHttpMethod.equalsIgnoreCase("DELETE")) {
                getLog().info("Returning DELETE Method.");
                return new HttpDelete(urlString);
            }
        }
        // Reached for a blank verb and for any verb other than the four above, e.g. "PATCH".
        throw new IOException("REST HTTP method not found or not supported: " + restHttpMethod);
    }

    @Override
    public void runTask(Map<String, Object> pjobParameters) throws Throwable {
        String urlString = getTaskParameter(REST_SERVICE_URL);
        getLog().info("Sending REST Request... URL: " + urlString);
        HttpRequestBase request = getMethod(attachQueryParams(urlString));
        // addHeader appends rather than replaces, so a user-supplied Accept header sits alongside
        // the one a POST/PUT preparation set.
        for (Entry<String, String> e : getHeaderParams().entrySet()) {
            getLog().info("Adding Request Header: " + e.getKey() + "=" + e.getValue());
            request.addHeader(e.getKey(), e.getValue());
        }
        // Stays null if execute throws, letting the finally block skip cleanup.
        CloseableHttpResponse response = null;
        try {
            response = getClient().execute(request);
            int status = response.getStatusLine().getStatusCode();
            // Only 2xx passes: 204 is accepted, while 301 or 404 throws with the status line, and
            // the finally block still closes the response.
            if (status < 200 || status >= 300) {
                throw new IOException("Method failed: " + response.getStatusLine());
            }
            // BooleanUtils.toBoolean accepts "true", "yes", "on" and similar, case-insensitively;
            // any other value, including null, is false.
            boolean logResponseBody = BooleanUtils.toBoolean(getTaskParameter(LOG_RESPONSE_BODY, "true"));
            if (!BooleanUtils.toBoolean(getTaskParameter(BINARY_RESPONSE, "false"))) {
                getLog().info("Returning REST Response as String.");
                // EntityUtils.toString takes the charset from the response Content-Type and falls
                // back to ISO-8859-1 when none is given.
                String responseBody = EntityUtils.toString(response.getEntity());
                if (logResponseBody) {
                    getLog().info(responseBody);
                }
                // Without an output parameter name the body is only read and optionally logged.
                if (StringUtils.isNotBlank(getTaskParameter(RESPONSE_TEXT_OUTPUT_PARAM))) {
                    getLog().info("Attaching response to scope variable: " + getTaskParameter(RESPONSE_TEXT_OUTPUT_PARAM));
                    addJobParameter(getTaskParameter(RESPONSE_TEXT_OUTPUT_PARAM), responseBody);
                }
            } else {
                getLog().info("Returning REST Response as InputStream (binary).");
                HttpEntity entity = response.getEntity();
                if (logResponseBody) {
                    // Prints -1 both when there is no entity and when the server sent no length.
                    getLog().info("Binary data LENGTH: " + (entity != null ? entity.getContentLength() : -1));
                }
                if (StringUtils.isNotBlank(getTaskParameter(RESPONSE_DATA_OUTPUT_FILE_PATH))) {
                    getLog().info("Saving response to file: " + getTaskParameter(RESPONSE_DATA_OUTPUT_FILE_PATH));
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = (entity != null ? entity.getContent() : null);
                        // The file is created or truncated even when there is no entity, which
                        // leaves an empty file.
                        out = new FileOutputStream(new File(getTaskParameter(RESPONSE_DATA_OUTPUT_FILE_PATH)));
                        if (in != null) {
                            IOUtils.copy(in, out);
                        }
                    } finally {
                        // Closed quietly in this order so a failed copy still releases both
                        // streams before the outer finally runs.
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                    }
                }
            }
        } finally {
            if (response != null) {
                // Draining any unread content before close lets the connection manager keep the
                // connection reusable, and covers the paths that never read the entity.
                EntityUtils.consumeQuietly(response.getEntity());
                response.close();
            }
        }
    }

    /**
     * Text input wins over file input; with neither set, the PUT is sent with no body and no extra
     * Accept header.
     */
    protected HttpPut preparePutMethod(HttpPut putMethod) throws Exception {
        getLog().info("Preparing PUT Request.");
        HttpEntity requestEntity = null;
        if (StringUtils.isNotBlank(getTaskParameter(REQUEST_TEXT_INPUT_PARAM))) {
            getLog().info("Attaching text to request body.");
            String requestData = getJobParameter(getTaskParameter(REQUEST_TEXT_INPUT_PARAM));
            // The string body is encoded as UTF-8, while the file body below is sent as raw bytes
            // with a content type that has no charset; ContentType.create rejects a blank content
            // type.
            requestEntity = new StringEntity(requestData,
                    ContentType.create(getTaskParameter(REQUEST_CONTENT_TYPE), StandardCharsets.UTF_8));
        } else if (StringUtils.isNotBlank(getTaskParameter(REQUEST_DATA_INPUT_FILE_PATH))) {
            getLog().info("Attaching file data to request body. File path: " + getTaskParameter(REQUEST_DATA_INPUT_FILE_PATH));
            requestEntity = new FileEntity(new File(getTaskParameter(REQUEST_DATA_INPUT_FILE_PATH)),
                    ContentType.create(getTaskParameter(REQUEST_CONTENT_TYPE)));
        }
        if (requestEntity != null) {
            getLog().info("Adding Request Data, content type: " + requestEntity.getContentType());
            // Accept is set to the same media type as the body, so the server is asked to answer
            // in the format it was sent.
            putMethod.setHeader("Accept", getTaskParameter(REQUEST_CONTENT_TYPE));
            putMethod.setEntity(requestEntity);
        }
        return putMethod;
    }

    /**
     * Same body rules as preparePutMethod, except that without a text or file body it falls back
     * to URL-encoded form parameters.
     */
    protected HttpPost preparePostMethod(HttpPost postMethod) throws Exception {
        getLog().info("Preparing POST Request.");
        HttpEntity requestEntity = null;
        if (StringUtils.isNotBlank(getTaskParameter(REQUEST_TEXT_INPUT_PARAM))) {
            getLog().info("Attaching text to request body.");
            String requestData = getJobParameter(getTaskParameter(REQUEST_TEXT_INPUT_PARAM));
            requestEntity = new StringEntity(requestData,
                    ContentType.create(getTaskParameter(REQUEST_CONTENT_TYPE), StandardCharsets.UTF_8));
        } else if (StringUtils.isNotBlank(getTaskParameter(REQUEST_DATA_INPUT_FILE_PATH))) {
            getLog().info("Attaching file data to request body. File path: " + getTaskParameter(REQUEST_DATA_INPUT_FILE_PATH));
            requestEntity = new FileEntity(new File(getTaskParameter(REQUEST_DATA_INPUT_FILE_PATH)),
                    ContentType.create(getTaskParameter(REQUEST_CONTENT_TYPE)));
        }
        if (requestEntity != null) {
            getLog().info("Adding Request Data, content type: " + requestEntity.getContentType());
            postMethod.setHeader("Accept", getTaskParameter(REQUEST_CONTENT_TYPE));
            postMethod.setEntity(requestEntity);
        } else {
            // Example: post params {user=a b} become the UTF-8 form body "user=a+b"; an empty map
            // leaves the POST without an entity.
            List<NameValuePair> formParams = new ArrayList<>();
            for (Entry<String, String> e : getPostParams().entrySet()) {
                getLog().info("Adding Request Parameter: " + e.getKey() + "=" + e.getValue());
                formParams.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
            if (!formParams.isEmpty()) {
                postMethod.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8));
            }
        }
        return postMethod;
    }

    /**
     * Example: value "A:1;B:x:y" with ";" and ":" gives {A=1, B=x:y}; an entry lacking the
     * separator is dropped, a repeated key keeps its last value, and entry order is not kept.
     */
    protected Map<String, String> getHeaderParams() throws Exception {
        Map<String, String> headerParamsMap = new HashMap<>();
        String headerParamsValue = getTaskParameter(HEADER_PARAMS_VALUE);
        String headerParamsSplitRegex = getTaskParameter(HEADER_PARAMS_SPLIT_REGEX);
        String headerKeyValueSplitRegex = getTaskParameter(HEADER_KEY_VALUE_SPLIT_REGEX);
        if (StringUtils.isNotBlank(headerParamsValue) && StringUtils.isNotEmpty(headerParamsSplitRegex)
                && StringUtils.isNotEmpty(headerKeyValueSplitRegex)) {
            // String.split drops trailing empty strings, so a value of ";;" split on ";" yields an
            // empty array and takes the "not found" branch.
            String[] params = headerParamsValue.split(headerParamsSplitRegex);
            if (params != null && params.length > 0) {
                getLog().info("Header Params found: " + params.length);
                for (String param : params) {
                    // The limit of 2 splits only at the first separator, keeping later separators
                    // in the value.
                    String[] keyValue = param.split(headerKeyValueSplitRegex, 2);
                    if (keyValue != null && keyValue.length > 1) {
                        getLog().info("Parsed Header Param: Key[" + keyValue[0] + "] Value[" + keyValue[1] + "]");
                        headerParamsMap.put(keyValue[0], keyValue[1]);
                    }
                }
            } else {
                getLog().info("No header parameters found.");
            }
        } else {
            getLog().info("No header parameters are defined.");
        }
        return headerParamsMap;
    }

    protected String attachQueryParams(String urlString) throws Exception {
        StringBuilder sb = new StringBuilder(urlString);
        Map<String, String> queryParams = getQueryParams();
        if (!queryParams.isEmpty()) {
            boolean started = false;
            for (Entry<String, String> param : queryParams.entrySet()) {
                if (!started) {
                    // The original string decides the first separator; later pairs are always
                    // joined with "&".
                    if (!urlString.contains("?")) {
                        sb.append("?");
                    } else if (!urlString.endsWith("?") && !urlString.endsWith("&")) {
                        // URL already carries a query string
                        sb.append("&");
                    }
                    started = true;
                } else {
                    sb.append("&");
                }
                // Keys and values go through URLEncoder.encodeQuietly, and their order follows the
                // HashMap, so it can differ from the input order.
                sb.append(URLEncoder.encodeQuietly(param.getKey())).append("=").append(URLEncoder.encodeQuietly(param.getValue()));
            }
            getLog().info("New URL including query parameters: " + sb.toString());
        }
        return sb.toString();
    }

    /**
     * Parses with the same rules as getHeaderParams: only the first key/value separator splits,
     * entries without one are dropped, and a repeated key keeps its last value.
     */
    protected Map<String, String> getQueryParams() throws Exception {
        Map<String, String> queryParamsMap = new HashMap<>();
        String queryParamsValue = getTaskParameter(QUERY_PARAMS_VALUE);
        String queryParamsSplitRegex = getTaskParameter(QUERY_PARAMS_SPLIT_REGEX);
        String queryKeyValueSplitRegex = getTaskParameter(QUERY_KEY_VALUE_SPLIT_REGEX);
        if (StringUtils.isNotBlank(queryParamsValue) && StringUtils.isNotEmpty(queryParamsSplitRegex)
                && StringUtils.isNotEmpty(queryKeyValueSplitRegex)) {
            String[] params = queryParamsValue.split(queryParamsSplitRegex);
            if (params != null && params.length > 0) {
                getLog().info("Query Params found: " + params.length);
                for (String param : params) {
                    String[] keyValue = param.split(queryKeyValueSplitRegex, 2);
                    if (keyValue != null && keyValue.length > 1) {
                        getLog().info("Parsed Query Param: Key[" + keyValue[0] + "] Value[" + keyValue[1] + "]");
                        queryParamsMap.put(keyValue[0], keyValue[1]);
                    }
                }
            } else {
                getLog().info("No query parameters found.");
            }
        } else {
            getLog().info("No query parameters are defined.");
        }
        return queryParamsMap;
    }

    /**
     * Parses with the same rules as getHeaderParams; the result is only used when no text or file
     * body was set for a POST.
     */
    protected Map<String, String> getPostParams() throws Exception {
        Map<String, String> postParamsMap = new HashMap<>();
        String postParamsValue = getTaskParameter(POST_PARAMS_VALUE);
        String postParamsSplitRegex = getTaskParameter(POST_PARAMS_SPLIT_REGEX);
        String postKeyValueSplitRegex = getTaskParameter(POST_KEY_VALUE_SPLIT_REGEX);
        if (StringUtils.isNotBlank(postParamsValue) && StringUtils.isNotEmpty(postParamsSplitRegex)
                && StringUtils.isNotEmpty(postKeyValueSplitRegex)) {
            String[] params = postParamsValue.split(postParamsSplitRegex);
            if (params != null && params.length > 0) {
                getLog().info("Post Params found: " + params.length);
                for (String param : params) {
                    String[] keyValue = param.split(postKeyValueSplitRegex, 2);
                    if (keyValue != null && keyValue.length > 1) {
                        getLog().info("Parsed Post Param: Key[" + keyValue[0] + "] Value[" + keyValue[1] + "]");
                        postParamsMap.put(keyValue[0], keyValue[1]);
                    }
                }
            } else {
                getLog().info("No post parameters found.");
            }
        } else {
            getLog().info("No post parameters are defined.");
        }
        return postParamsMap;
    }

    /**
     * Defaults to "true", so the value is false only when the parameter is set to something
     * BooleanUtils does not read as true.
     */
    protected boolean isFailOnError() {
        return BooleanUtils.toBoolean(getTaskParameter("failOnError", "true"));
    }

}

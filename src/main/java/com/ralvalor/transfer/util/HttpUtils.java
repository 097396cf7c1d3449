/*
 * Sends GET and POST requests with a JSON UTF-8 content type and two-second connect and read
 * timeouts, and returns the response body as one string. Both public methods open a connection
 * through getConnection, send the request, then hand the connection to readResponse. readResponse
 * picks the normal or error stream by status code and joins the lines that readLines collects. The
 * connection is disconnected in a finally block in every case, so callers get either the body text
 * or the thrown exception.
 */
package com.ralvalor.transfer.util;

import com.ralvalor.common.logger.LoggerUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;

/**
 * @Description HTTP工具类，包括发送Get请求、Post请求
 */
public class HttpUtils {
    /**
     * 成功的响应码
     */
    public static final int SUCCESS = 200;
    /**
     * code of response
     */
    public static final String RESPONSE_CODE = "code";

    /**
     * data of response
     */
    public static final String RESPONSE_DATA = "data";
    /**
     * 请求失败的HTTP CODE
     */
    private static final int HTTP_CODE_400 = 400;
    /**
     * 请求连接的timeout值
     */
    private static final int CONNECTION_TIMEOUT = 2000;
    /**
     * 读响应结果的timeout值
     */
    private static final int READ_TIMEOUT = 2000;

    /**
     * 发送Get请求
     * @throws Exception
     */
    public String get(String httpUrl) throws Exception {
        LoggerUtil.info("get url:{}", httpUrl);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getConnection(httpUrl, "GET");
            // getResponseCode inside readResponse waits for the answer up to READ_TIMEOUT, so a
            // slow server reaches the caller as a timeout exception.
            urlConnection.connect();
            return readResponse(urlConnection);
        } finally {
            // Stays null when the URL is malformed or opening fails, and then there is nothing to
            // release.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * 发送Post请求
     * @throws Exception
     */
    public String post(String httpUrl, String data) throws Exception {
        LoggerUtil.info("post url:{}, data:{}", httpUrl, data);
        OutputStream outPut = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getConnection(httpUrl, "POST");
            urlConnection.connect();
            outPut = urlConnection.getOutputStream();
            // The bytes are UTF-8 to match the charset declared in getConnection; a null data
            // throws NullPointerException before anything is written.
            outPut.write(data.getBytes(StandardCharsets.UTF_8));
            outPut.flush();

            return readResponse(urlConnection);
        } finally {
            // A failure while closing the output stream is only logged, so it does not replace the
            // returned body or an earlier exception, and disconnect still runs.
            try {
                if (outPut != null) {
                    outPut.close();
                }
            } catch (IOException e) {
                LoggerUtil.error("exception happend! detail:{}", Utils.getStackTrace(e));
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * 得到连接
     * @param method GET/POST
     * @return HTTPUrlConnection连接对象
     * @throws Exception
     */
    private HttpURLConnection getConnection(String httpUrl, String method) throws Exception {
        URL url = new URL(httpUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);

        return urlConnection;
    }

    /**
     * 发送请求后返回HTTP结果, 转换成String类型的响应串
     * @return String类型的响应串
     * @throws Exception
     */
    private String readResponse(HttpURLConnection urlConnection) throws Exception {
        InputStream in;
        // Status 400 and above is read from the error stream, so for example a 404 returns the
        // server's error body as an ordinary string instead of throwing; callers must inspect the
        // content.
        if (urlConnection.getResponseCode() < HTTP_CODE_400) {
            in = urlConnection.getInputStream();
        } else {
            in = urlConnection.getErrorStream();
        }
        // An error answer without a body has no error stream.
        if (in == null) {
            return "";
        }

        // The JSON answers of the transfer server are UTF-8.
        List<String> lines = this.readLines(in, StandardCharsets.UTF_8.name());
        StringBuilder strBuf = new StringBuilder();
        // Lines are joined with no separator, so a body of "a\nb" comes back as "ab".
        for (String line : lines) {
            strBuf.append(line);
        }

        return strBuf.toString();
    }

    /**
     * 从返回的流中分行读取响应串
     * @return 响应串的分行
     * @throws IOException
     */
    private List<String> readLines(InputStream input, String encoding) throws IOException {
        InputStreamReader isReader = new InputStreamReader(input, Charsets.toCharset(encoding));
        BufferedReader bfReader = new BufferedReader(isReader);
        List<String> list = new ArrayList<>();
        // readLine drops line terminators and returns null at end of stream, which ends the loop;
        // an empty body gives an empty list.
        String line = bfReader.readLine();

        while(line != null) {
            list.add(line);
            line = bfReader.readLine();
        }

        return list;
    }
}

/*
 * Static helpers: a serial-number source backed by one shared atomic counter, a
 * stack-trace-to-string converter, and a check of whether a field in an object's JSON form matches
 * any of several values.
 */
package com.ralvalor.transfer.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class Utils {
    private static final int RANDOM_START_SERIAL_ID = 888888;
    private final static AtomicLong LOCAL_IDGEN = new AtomicLong(RANDOM_START_SERIAL_ID);

    static {
        Random rand = new Random();
        // nextInt gives 0 to 888887, which is then made non-positive. For example, 5 becomes -5,
        // so serials start in -888887 to 0.
        long newValue = rand.nextInt(RANDOM_START_SERIAL_ID);
        if (newValue > 0) {
            newValue *= -1;
        }
        LOCAL_IDGEN.set(newValue);
    }

    public static long getSerial() {
        // Returns the current value and then counts down atomically. From -5, calls return -5, -6,
        // -7, and so on.
        return LOCAL_IDGEN.getAndDecrement();
    }

    public static String getStackTrace(Throwable throwable) {
        try (StringWriter sw = new StringWriter()) {
            try (PrintWriter printWriter = new PrintWriter(sw)) {
                if (throwable != null) {
                    throwable.printStackTrace(printWriter);
                    printWriter.flush();
                    sw.flush();
                    return sw.toString();
                }

                // A null throwable gives an empty string rather than a trace.
                return "";
            }
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A null result counts as a match. Otherwise the result is serialized to JSON and the key is
     * read, case-insensitively. Example: key "data.code", vals {"ok"}, result
     * {"data":{"code":"OK"}} returns true. An empty vals always gives false.
     */
    public static boolean proceed(Object result, String key, String[] vals) {
        if (result == null) {
            return true;
        }
        String resultJson = JSON.toJSONString(result);
        JSONObject resObject = JSONObject.parseObject(resultJson);
        //key 只有一级。
        if (!key.contains(".")) {
            String val = resObject.getString(key);
            for (String v : vals) {
                if (val.equalsIgnoreCase(v)) {
                    return true;
                }
            }
        } else {
            //key 是多层级。  key1.key2
            String[] keys = key.split("\\.");
            // Every segment except the last walks one nested object deeper; the last segment names
            // the field that is compared.
            for (int i = 0; i < keys.length - 1; i++) {
                resObject = resObject.getJSONObject(keys[i]);
            }
            String val = resObject.getString(keys[keys.length - 1]);
            for (String v : vals) {
                if (val.equalsIgnoreCase(v)) {
                    return true;
                }
            }
        }

        return false;
    }
}

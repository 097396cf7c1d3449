/*
 * Decides whether a result meets a commit condition by serializing it to JSON, finding the key's
 * value (dotted keys walk nested objects), and comparing it case-insensitively with the allowed
 * values.
 */
package com.ralvalor.transfer.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CommitUtil {

    /**
     * 判断指定key的值是否属于value
     */
    public boolean proceed(Object result, String key, String[] vals) {
        String resultJson = JSON.toJSONString(result);
        JSONObject resObject = JSONObject.parseObject(resultJson);
        if (!key.contains(".")) {
            String val = resObject.getString(key);
            for (String v : vals) {
                if(v.equalsIgnoreCase(val)) {
                    return true;
                }
            }
        } else {
            // For example, "data.code" descends into "data" and then reads "code".
            String[] keys = key.split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                resObject = resObject.getJSONObject(keys[i]);
                // 中间层级不存在时视为不满足提交条件
                if (resObject == null) {
                    return false;
                }
            }
            String val = resObject.getString(keys[keys.length - 1]);
            for (String v : vals) {
                if(v.equalsIgnoreCase(val)) {
                    return true;
                }
            }
        }
        // A missing key yields null, which equalsIgnoreCase never matches, so the result is false.
        return false;
    }
}

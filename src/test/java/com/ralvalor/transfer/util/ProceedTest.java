/*
 * Checks that Utils.proceed and CommitUtil.proceed agree when the key exists: the value is
 * compared with the accepted codes regardless of case, and a dotted key reads the nested object.
 * It also checks where they differ: on a missing key CommitUtil returns false and Utils throws
 * NullPointerException, and Utils accepts a null result.
 */
package com.ralvalor.transfer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * The commit rules of Utils.proceed and CommitUtil.proceed.
 */
public class ProceedTest {
    /**
     * "ok" matches the fixture's "OK" only when case is ignored.
     */
    private static final String[] OK = {"200", "ok"};
    /**
     * Top-level res is "OK" and nested data.res is "500", so the one- and two-level lookups give
     * different answers.
     */
    private final Object result = JSONObject.parseObject("{\"res\":\"OK\",\"data\":{\"res\":\"500\"}}");
    private final CommitUtil commitUtil = new CommitUtil();

    @Test
    public void oneLevelKeyMatchesAnyValueIgnoringCase() {
        assertTrue(Utils.proceed(result, "res", OK));
        assertTrue(commitUtil.proceed(result, "res", OK));
        // "OK" is not in {"200"}, so both return false.
        assertFalse(Utils.proceed(result, "res", new String[]{"200"}));
        assertFalse(commitUtil.proceed(result, "res", new String[]{"200"}));
    }

    @Test
    public void dottedKeyReadsTheNestedValue() {
        // data.res is "500", not the top-level "OK", so the OK codes don't match.
        assertFalse(Utils.proceed(result, "data.res", OK));
        assertFalse(commitUtil.proceed(result, "data.res", OK));
        assertTrue(Utils.proceed(result, "data.res", new String[]{"500"}));
        assertTrue(commitUtil.proceed(result, "data.res", new String[]{"500"}));
    }

    @Test
    public void aMissIsFalseForCommitUtilAndThrowsForUtils() {
        // "code" is missing at the top level, and "none" is missing as the first part of the
        // dotted key.
        assertFalse(commitUtil.proceed(result, "code", OK));
        assertFalse(commitUtil.proceed(result, "none.res", OK));
        assertThrows(NullPointerException.class, () -> Utils.proceed(result, "code", OK));
        assertThrows(NullPointerException.class, () -> Utils.proceed(result, "none.res", OK));
    }

    @Test
    public void utilsAcceptsANullResult() {
        // A null result passes no matter what the key or codes are.
        assertTrue(Utils.proceed(null, "res", OK));
    }
}

/*
 * Defines string codes for three transfer types and two code-generation types as public constants,
 * so other classes compare against one shared spelling of each value.
 */
package com.ralvalor.transfer.constant;

public class Constants {
    /**
     * 不做任何处理，只打印消息
     */
    public static final String TRANFER_TYPE_IGNORE = "ignore";
    /**
     * 从一个业务节点（源）分发倒另一个业务节点（目的端，目的端可能有多个）
     */
    public static final String TRANFER_TYPE_DISTRIBUTE = "distribute";
    /**
     * 从一个业务节点（源）分发倒另一个业务节点（目的端，目的端只有一个）
     */
    public static final String TRANFER_TYPE_COPY = "copy";

    public static final String GENERATE_CODE_TYPE_NORMAL = "normal";

    public static final String GENERATE_CODE_TYPE_USEPJP = "use-pjp";

}

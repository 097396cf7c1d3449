/*
 * Two outcomes of consuming a message: accepted now, or retried later.
 */
package com.ralvalor.transfer.constant;

public enum ConsumeMessageStatus {
    /**
     * 成功
     */
    CONSUME_SUCCESS,
    /**
     * 失败，稍后继续
     */
    RECONSUME_LATER
}

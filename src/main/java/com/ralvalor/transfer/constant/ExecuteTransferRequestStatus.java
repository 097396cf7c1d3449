/*
 * Lists the two outcomes a transfer-request handler can report back.
 */
package com.ralvalor.transfer.constant;

public enum ExecuteTransferRequestStatus {
    /**
     * 处理转入请求成功
     */
    EXE_SUCCESS,
    /**
     * 稍后重试
     */
    RETRY_LATER
}

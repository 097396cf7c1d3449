package com.ralvalor.transfer;

import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.entity.TransferData;
import com.ralvalor.transfer.entity.TransferMessage;

/**
 * @desc 功能：
 * <li>业务具体监听器 </li>
 */
public interface TransferListener {
    /**
     * @功能：执行业务统一接口
     * @param data:消息内容
     * @return ExecuteTransferRequestStatus：null或者success，那么从队列中删除；否则的话，就重新放入队列中
     */
    ExecuteTransferRequestStatus executeTransferRequest(String data);

    /**
     * @功能：本地事物执行方法
     * @param transferMessage:消息主体
     * @param data：发送方返回原始对象
     * @return ture:提交;false：回滚;default:rollback
    */
    boolean executeLocalTransaction(TransferMessage transferMessage, TransferData data) throws Throwable;

    /**
     * @功能：事物状态回查实现
     * @param transferMessage:消息主体
     * @return ture:提交;false：回滚;default:rollback
     */
    boolean checkLocalTransaction(TransferMessage transferMessage);

    /**
     * 执行业务方法
     */
    Object execute(Object[] args);

    /**
     * The abstract bases call preloadCache unconditionally, so this must be set before
     * executeTransferRequest.
     */
    void setPreloadService(PreloadService preloadService);

    PreloadService getPreloadService();

    /**
     * Must be called before executeTransferRequest or executeLocalTransaction, which read the
     * stored config without a null check.
     */
    void initCfg(TransferMethod transferMethod);
}

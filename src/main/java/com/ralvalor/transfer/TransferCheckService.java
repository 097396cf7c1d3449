package com.ralvalor.transfer;

/**
 * 业务侧具体业务里面的实现，实现该接口，即为发送方消费完成后需要回调的接口
 *
 */
public interface TransferCheckService {
    /**
     * @功能：事物一致性检测接口的实现
     * @param transferId    消息id，即通知业务侧的消息id
     * @param args          具体业务接口的参数
     * @return Boolean
     * @throws  Exception   当出现异常时，流程将处于非常规流程，可能导致异常数据
     */
    Boolean checkIsTransfer(long transferId, Object[] args) throws Exception;
}

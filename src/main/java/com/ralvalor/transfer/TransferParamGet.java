package com.ralvalor.transfer;

/**
 * @功能：获取参数接口，预热时不是所有参数都需要传递，减少例如参数序列化等耗时问题
 */
public interface TransferParamGet {
    /**
     * @功能：通过transferId获取最新的业务参数
     * @param transferId    通知业务侧的消息id
     * @param param          具体业务接口的参数
     * @return Object
     * @throws  Exception   当出现异常时，流程将处于非常规流程，可能导致异常数据
     */
    Object getParam(long transferId, Object param) throws Exception;

}

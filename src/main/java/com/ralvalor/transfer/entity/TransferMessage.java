/*
 * Envelope that travels between platforms as JSON; the receiver looks up the listener registered
 * under flag and hands it data.
 */
package com.ralvalor.transfer.entity;

/**
 * 在平台间传递的消息，data 为业务数据(MessageBody 的 JSON)
 */
public class TransferMessage {
    /**
     * Together with module, names the sender; the tests set these to p1 and m1.
     */
    private String platform;

    private String module;

    /**
     * Also used as the message tag when the router in the tests publishes the message.
     */
    private String flag;

    private String data;

    private String transactionId;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}

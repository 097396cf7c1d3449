package com.ralvalor.transfer.mq.impl;

import com.alibaba.fastjson.JSON;
import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.TransferListener;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.TransferData;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.util.Utils;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionListener;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Hands RocketMQ transaction callbacks to the TransferListener registered under the message's
 * flag.
 */
public class TransactionListenerImpl implements TransactionListener {
    private final TransferContext transferContext;

    public TransactionListenerImpl(TransferContext transferContext) {
        this.transferContext = transferContext;
    }

    /**
     * 当 half(prepare) 消息发送成功后，调用该方法执行本地事务。
     *
     * @param msg half(prepare) 消息。
     * @param data 与消息一起传过来的本地事务执行要使用的对象
     * @return 返回的相关说明
     *
     * UNKNOW: 和 checkLocalTransaction 阶段返回 UNKNOW 一样，会在一段时间后继续调用 checkLocalTransaction 确认。
     *
     * COMMIT_MESSAGE: 将消息的状态设置为可见，让 consumer 消费。
     *
     * ROLLBACK_MESSAGE: 删除 half(prepare) 消息，也相当于回滚事务。
     */
    public LocalTransactionState executeLocalTransaction(Message msg, Object data) {
        // Starts as UNKNOW, so any failure (bad JSON, no listener, a listener exception) leaves
        // the outcome open for checkLocalTransaction.
        LocalTransactionState state = LocalTransactionState.UNKNOW;
        try {
            // 根据消息的内容，生成 TransferMessage 的实例
            String msgBody = new String(msg.getBody(), "UTF-8");
            LoggerUtil.debug("message body:{}", msgBody);
            // The body must be JSON for a TransferMessage; its flag selects the listener.
            TransferMessage tmsg = JSON.parseObject(msgBody, TransferMessage.class);
            // The broker's transaction id overrides any id carried in the body.
            tmsg.setTransactionId(msg.getTransactionId());
            // 调用实现类的 executeLocalTransaction 方法
            TransferListener listener = this.transferContext.getListener(tmsg.getFlag());
            // No listener for the flag, or data not a TransferData, throws here and ends in
            // UNKNOW.
            boolean isCommit = listener.executeLocalTransaction(tmsg, (TransferData) data);
            if(isCommit) {
                state = LocalTransactionState.COMMIT_MESSAGE;
            } else {
                state = LocalTransactionState.ROLLBACK_MESSAGE;
            }

        } catch (Throwable e) {
            LoggerUtil.error("exception detail: {}", Utils.getStackTrace(e));
        }
        return state;
    }
    /**
     * 当在一定时间间隔内，或者无法查询到上面返回的 half(prepare) 消息的状态时，会调用该方法。
     *
     * @param msg 消息
     * @return 返回的相关说明
     *
     * UNKNOW: 和 executeLocalTransaction 阶段返回 UNKNOW 一样，会在一段时间后继续调用 checkLocalTransaction 确认。
     *
     * COMMIT_MESSAGE: 将消息的状态设置为可见，让 consumer 消费。
     *
     * ROLLBACK_MESSAGE: 删除 half(prepare) 消息，也相当于回滚事务。
     */
    public LocalTransactionState checkLocalTransaction(MessageExt msg) {
        // Starts as UNKNOW, like executeLocalTransaction: a failing check leaves the half message
        // for the broker to check again.
        LocalTransactionState state = LocalTransactionState.UNKNOW;
        try {
            // 根据消息的内容，生成 TransferMessage 的实例
            String msgBody = new String(msg.getBody(), "UTF-8");
            LoggerUtil.debug("message body:{}", msgBody);
            TransferMessage tmsg = JSON.parseObject(msgBody, TransferMessage.class);
            tmsg.setTransactionId(msg.getTransactionId());
            // 调用实现类的 checkLocalTransaction 方法
            TransferListener listener = this.transferContext.getListener(tmsg.getFlag());
            // No data object exists at check time; the listener decides from the message alone.
            boolean isCommit = listener.checkLocalTransaction(tmsg);
            if(isCommit) {
                state = LocalTransactionState.COMMIT_MESSAGE;
            } else {
                state = LocalTransactionState.ROLLBACK_MESSAGE;
            }

        } catch (Throwable e) {
            LoggerUtil.error("exception detail: {}", Utils.getStackTrace(e));
        }
        return state;
    }
}

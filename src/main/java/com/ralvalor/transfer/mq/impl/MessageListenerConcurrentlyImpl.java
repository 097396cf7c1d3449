/*
 * RocketMQ concurrent listener that turns each message into a TransferMessage with the inherited
 * createTransferMessage and forwards it with executeTransferRequest using the stored context. The
 * batch is acknowledged only if at least one message is forwarded and none fails. The first
 * failure or exception returns RECONSUME_LATER at once, so messages earlier in the same batch are
 * delivered and forwarded again.
 */
package com.ralvalor.transfer.mq.impl;

import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.mq.BaseMessageListenerImpl;
import com.ralvalor.transfer.util.Utils;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

public class MessageListenerConcurrentlyImpl extends BaseMessageListenerImpl implements
        MessageListenerConcurrently {
    /**
     * Passed unchanged to every executeTransferRequest call.
     */
    private final TransferContext context;

    public MessageListenerConcurrentlyImpl(TransferContext context) {
        this.context = context;
    }

    /**
     * 消费消息，任一消息处理失败时整批稍后重新消费
     *
     * @param msgs topic 消息列表
     * @param consumeConcurrentlyContext 消费上下文
     * @return 返回 ConsumeConcurrentlyStatus
     */
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                    ConsumeConcurrentlyContext consumeConcurrentlyContext) {

        // A null or empty batch is acknowledged so that nothing is retried.
        if (msgs == null || msgs.isEmpty()) {
            LoggerUtil.warn("##### msgs is empty");
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
        LoggerUtil.info("##### msgs's size is {}", msgs.size());

        // Starts as RECONSUME_LATER: if every message is null, the whole batch is retried.
        ConsumeConcurrentlyStatus status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
        for (MessageExt msg : msgs) {
            try {
                LoggerUtil.info("##### queueId:{}, topic:{}, msgId:{}, DelayTimeLevel:{}, reconsumeTimes:{}",
                        msg.getQueueId(), msg.getTopic(), msg.getMsgId(), msg.getDelayTimeLevel(), msg.getReconsumeTimes());
                // 根据 MessageExt 创建交换数据对象
                TransferMessage message = createTransferMessage(msg);
                // 消息处理逻辑
                if (message == null) {
                    continue;
                }
                // 执行远程交换请求
                ExecuteTransferRequestStatus exeStatus = executeTransferRequest(context, message);
                // 根据上面的执行结果，决定返回 ConsumeConcurrentlyStatus 的值
                switch (exeStatus) {
                    case EXE_SUCCESS:
                        // Examples: [ok, null] ends as CONSUME_SUCCESS, [null, null] stays
                        // RECONSUME_LATER, and [ok, fail] returns RECONSUME_LATER at the second
                        // message.
                        status = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        break;
                    default:
                        // A failed message has the whole batch consumed again.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }
            } catch (Exception e) {
                LoggerUtil.error("exception detail:{}", Utils.getStackTrace(e));
                // An exception from conversion or forwarding is treated the same as a failed
                // request.
                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
        }
        return status;
    }
}

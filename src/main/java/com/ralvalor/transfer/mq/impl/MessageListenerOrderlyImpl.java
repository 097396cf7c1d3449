/*
 * RocketMQ orderly listener that turns each message into a TransferMessage with the inherited
 * createTransferMessage and forwards it in sequence with executeTransferRequest. The batch counts
 * as consumed only if at least one message is forwarded and none fails. Any failure or exception
 * returns SUSPEND_CURRENT_QUEUE_A_MOMENT at once, which pauses the queue so that ordering is kept
 * on retry.
 */
package com.ralvalor.transfer.mq.impl;

import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.mq.BaseMessageListenerImpl;
import com.ralvalor.transfer.util.Utils;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;

public class MessageListenerOrderlyImpl extends BaseMessageListenerImpl implements
        MessageListenerOrderly {
    /**
     * Passed unchanged to every executeTransferRequest call.
     */
    private final TransferContext context;
    public MessageListenerOrderlyImpl(TransferContext context) {
        this.context = context;
    }

    /**
     * 顺序消费消息，任一消息处理失败时挂起队列，整批稍后重新消费
     *
     * @param msgs topic 消息列表
     * @param consumeOrderlyContext 消费上下文
     * @return 返回 ConsumeOrderlyStatus
     */
    public ConsumeOrderlyStatus consumeMessage(final List<MessageExt> msgs,
                                               final ConsumeOrderlyContext consumeOrderlyContext) {
        // Unlike the concurrent listener, a null or empty batch suspends the queue instead of
        // being acknowledged.
        if(msgs == null || msgs.isEmpty()) {
            LoggerUtil.warn("msgs is empty");
            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        }
        LoggerUtil.info("##### msgs size:{}", msgs.size());
        // If every message is null, the queue is suspended and the batch retried.
        ConsumeOrderlyStatus status = ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        for(MessageExt msg : msgs) {
            try {
                LoggerUtil.info("##### topic:{}, msgId:{},DelayTimeLevel:{},queueId:{}", msg.getTopic(), msg.getMsgId(), msg.getDelayTimeLevel(), msg.getQueueId());
                // 根据 MessageExt 创建交换数据对象
                TransferMessage message = createTransferMessage(msg);
                // 消息处理逻辑
                if (message == null) {
                    continue;
                }
                // 执行远程交换请求
                ExecuteTransferRequestStatus exeStatus = executeTransferRequest(this.context, message);
                // 根据上面的执行结果，决定返回 ConsumeOrderlyStatus 的值
                switch (exeStatus) {
                    case EXE_SUCCESS:
                        // Examples: [ok, null] ends as SUCCESS, [null] stays suspended, and [ok,
                        // fail] returns a suspend at the second message.
                        status = ConsumeOrderlyStatus.SUCCESS;
                        break;
                    default:
                        // A failed message suspends the queue; the batch is consumed again in order.
                        return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                }
            } catch ( Exception e)  {
                LoggerUtil.error("exception detail:{}", Utils.getStackTrace(e));
                // An exception from conversion or forwarding is treated the same as a failed
                // request.
                return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
            }
        }
        return status;
    }
}

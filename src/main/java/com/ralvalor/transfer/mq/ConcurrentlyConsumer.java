/*
 * Single shared wrapper around one RocketMQ push consumer. startup builds the consumer from a
 * TransferContext, subscribes it to the module's local topic with every tag, and hands the
 * delivered batches to MessageListenerConcurrentlyImpl; shutdown stops it.
 */
package com.ralvalor.transfer.mq;

import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.mq.impl.MessageListenerConcurrentlyImpl;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;

public class ConcurrentlyConsumer {
    private static final String SUB_EXPRESSION = "*";
    private DefaultMQPushConsumer consumer;
    /**
     * Holder idiom: the instance is created when InstanceFactory is first loaded, and class
     * loading guarantees that only one is ever made.
     */
    public static ConcurrentlyConsumer getInstance(){
        return InstanceFactory.instance;
    }
    public void startup(TransferContext context) throws Exception {
        this.consumer = new DefaultMQPushConsumer(context.getConsumerGroup());
        this.consumer.setNamesrvAddr(context.getNameServerAddr());
        // A group with no stored offset starts from the earliest message in the queue instead of
        // only new ones.
        this.consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        // 订阅主题
        this.consumer.subscribe(context.getSubscribeTopic(), SUB_EXPRESSION);
        // 注册消息监听
        this.consumer.registerMessageListener(new MessageListenerConcurrentlyImpl(context));
        // 设置消费者线程池的最大值、最小值均为 1
        this.consumer.setConsumeThreadMax(1);
        // With exactly one consume thread, batches are handled one at a time even though the
        // listener is the concurrent kind.
        this.consumer.setConsumeThreadMin(1);
        this.consumer.start();
        LoggerUtil.info("Consumer started. [namesrv={}, topic={}]", context.getNameServerAddr(), context.getSubscribeTopic());
    }
    public void shutdown() {
        // Makes shutdown a no-op when startup never ran.
        if (consumer != null) {
            consumer.shutdown();
        }
    }

    private ConcurrentlyConsumer() {
    }

    private static class InstanceFactory {
        private static final ConcurrentlyConsumer instance = new ConcurrentlyConsumer();
    }
}

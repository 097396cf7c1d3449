/*
 * Wraps one process-wide RocketMQ push consumer that reads the context's topic in order and passes
 * messages to an orderly listener built from that context. shutdown does nothing unless startup
 * has run.
 */
package com.ralvalor.transfer.mq;

import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.mq.impl.MessageListenerOrderlyImpl;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;

public class OrderlyConsumer {

    /**
     * The asterisk matches every tag on the topic.
     */
    private static final String SUB_EXPRESSION = "*";

    private DefaultMQPushConsumer consumer;

    /**
     * Holder class defers creating the single instance until getInstance is first called, and
     * class loading makes that thread-safe.
     */
    private static class InstanceFactory {
        private final static OrderlyConsumer instance = new OrderlyConsumer();
    }

    public static OrderlyConsumer getInstance() {
        return InstanceFactory.instance;
    }

    /**
     * 启动消费者
     */
    public void startup(TransferContext context) throws Exception{
        consumer = new DefaultMQPushConsumer(context.getConsumerGroup());
        consumer.setNamesrvAddr(context.getNameServerAddr());
        // When the group has no stored offset, consumption starts from the earliest retained
        // message.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(context.getSubscribeTopic(), SUB_EXPRESSION);
        consumer.registerMessageListener(new MessageListenerOrderlyImpl(context));
        consumer.start();
        LoggerUtil.info("ConsumerOrderly started. [namesrv={}, topic={}]", context.getNameServerAddr(), context.getSubscribeTopic());
    }

    /**
     * 关闭消费者
     */
    public void shutdown() {
        if(consumer != null) {
            consumer.shutdown();
        }
    }

    private OrderlyConsumer() {}
}

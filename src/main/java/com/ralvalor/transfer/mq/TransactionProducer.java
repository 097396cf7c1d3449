/*
 * Single shared wrapper around one RocketMQ transactional producer. startup must run first: it
 * creates the producer for the context's producer group, gives it a bounded thread pool, and
 * attaches a TransactionListenerImpl that runs the local transaction for each half message.
 * sendMessageInTransaction then publishes a body to the platform_module topic, marked with the
 * sending module, and RocketMQ passes the result argument to that listener. shutdown stops the
 * producer.
 */
package com.ralvalor.transfer.mq;

import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.exception.BaseException;
import com.ralvalor.transfer.mq.impl.TransactionListenerImpl;
import com.ralvalor.transfer.util.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;

public class TransactionProducer {
    private TransactionMQProducer producer;

    public static TransactionProducer getInstance() {
        return InstanceFactory.instance;
    }

    private TransactionProducer() {
    }

    public void startup(TransferContext context) throws MQClientException {
        this.producer = new TransactionMQProducer(context.getProducerGroup());
        // 2 core threads, at most 5; threads above the core count are dropped after 100 s idle.
        // Extra threads start only once the 2000-slot queue is full, and tasks beyond that are
        // rejected by the pool's default policy.
        ExecutorService executorService = new ThreadPoolExecutor(
                2,
                5,
                100,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(2000),
                r -> {
                    Thread thread = new Thread(r);
                    // Every thread in the pool gets the same name.
                    thread.setName("producer-thread");
                    return thread;
                });
        // 设置 nameserver 的地址。
        this.producer.setNamesrvAddr(context.getNameServerAddr());
        this.producer.setExecutorService(executorService);
        // 设置本地事务执行监听器类的实例
        this.producer.setTransactionListener(new TransactionListenerImpl(context));
        // 设置自动创建 topic 时默认的 message queue 的个数。
        this.producer.setDefaultTopicQueueNums(1);
        try {
            this.producer.start();
            LoggerUtil.info("Producer started. [namesrv={}]", context.getNameServerAddr());
        } catch (MQClientException e) {
            // The failure is logged and the original MQClientException is rethrown unchanged to
            // the caller.
            LoggerUtil.error("Exception detail:{}", Utils.getStackTrace(e));
            throw e;
        }
    }

    /**
     * 发送事务消息
     *
     * @param tags          消息的标签
     * @param body          消息
     * @param result        消息发送者执行本地事务使用的数据
     */
    public void sendMessageInTransaction(TransferContext context, String tags, String body, Object result) {
        try {
            String topic = context.getSendMessgeTopic();
            // A null body throws here; like every failure in this method, it is logged and thrown
            // to the caller as a BaseException.
            Message msg = new Message(topic, tags, body.getBytes("UTF-8"));
            // The "mod" user property carries the sending module's name with the message.
            msg.putUserProperty("mod", context.getCurrentModule());
            // Calling this before startup leaves producer null; the resulting exception is caught
            // below like any other failure.
            SendResult sendResult = this.producer.sendMessageInTransaction(msg, result);

            LoggerUtil.info("The result of message sent to the {}@{} is {}", topic, this.producer.getNamesrvAddr(), sendResult.getSendStatus());
        } catch (Exception e) {
            LoggerUtil.error("Exception detail:{}", Utils.getStackTrace(e));
            // Only the message text of the original exception is kept; its type and stack are
            // logged above.
            throw new BaseException("Failed to send the message: " + e.getMessage());
        }
    }

    public void shutdown() {
        // Makes shutdown a no-op when startup never ran.
        if (this.producer != null) {
            this.producer.shutdown();
        }
    }

    private static class InstanceFactory {
        private static final TransactionProducer instance = new TransactionProducer();
    }
}

/*
 * Runs one transfer end to end in a single JVM: an embedded broker with topics p1_orders and
 * local_orders, a transfer-server stub for p1 and p2, and Transfer set up as module orders on p1.
 * distribute runs OrderService.create as the local transaction. A hand-built consumer and producer
 * forward the sent message to local_orders, where Transfer receives it and runs create again. main
 * waits on the shared latch for both runs, then tears everything down and exits with 0 or 1.
 */
package com.ralvalor.transfer.example;

import com.ralvalor.transfer.PreloadService;
import com.ralvalor.transfer.Transfer;
import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.entity.Account;
import com.ralvalor.transfer.entity.RedisInfo;
import com.ralvalor.transfer.entity.TransferData;
import com.ralvalor.transfer.support.EmbeddedRocketMQ;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import transferserver.TransferServerStub;

/**
 * How a business module "orders" on platform p1 uses the library: RocketMQ and the transfer-server
 * stand-in run in this JVM; a plain consumer and producer do the transfer server's routing.
 */
public class TransferExample {
    /**
     * Starts at 2 and drops once per run of create, first from the local transaction and then from
     * receipt, so zero means both sides ran.
     */
    private static final CountDownLatch RECEIVED = new CountDownLatch(2);

    /** The module's business class. */
    public static class OrderService {
        @TransferMethod(transferName = "createOrder", preClass = OrderPreload.class)
        public String create(String orderId, int amount) {
            // The count is 2 only before the first countDown, so only the first run prints the
            // local transaction.
            System.out.println("OrderService.create(" + orderId + ", " + amount + ") ran on "
                    + (RECEIVED.getCount() == 2 ? "the local transaction" : "receipt"));
            RECEIVED.countDown();
            return "order " + orderId + " created";
        }
    }

    /** Hands out the business beans, as a module's container would. */
    public static class OrderPreload implements PreloadService {
        @Override
        public <T> T preloadBean(Class<T> cls) {
            return cls.cast(new OrderService());
        }

        @Override
        public void preloadCache(RedisInfo redisInfo) {
        }
    }

    private static Account account(String platform) {
        Account account = new Account();
        account.setPlatform(platform);
        return account;
    }

    public static void main(String[] args) throws Exception {
        EmbeddedRocketMQ rocketMQ = new EmbeddedRocketMQ("p1_orders", "local_orders");
        TransferServerStub server = TransferServerStub.start("p1", "p2");
        Transfer transfer = Transfer.getInstance();
        transfer.initialize("p1", "orders", rocketMQ.getNameServerAddr(), "com.ralvalor.transfer.example", server.getAddress());
        System.out.println("supported platforms: " + transfer.getSupportedPlatforms());
        List<Account> accounts = new ArrayList<>();
        accounts.add(account("p1"));
        accounts.add(account("p2"));
        accounts.add(account("p1"));
        // Two accounts on p1 and one on p2 go in, and each key of the returned map is printed with
        // the size of its list.
        transfer.accountSorting(accounts).forEach((platform, sorted) ->
                System.out.println("accounts on " + platform + ": " + sorted.size()));

        // The transfer server's part: move what reaches p1_orders to local_<module of the sender>.
        DefaultMQProducer router = new DefaultMQProducer("example_router_pro_grp");
        router.setNamesrvAddr(rocketMQ.getNameServerAddr());
        router.start();
        DefaultMQPushConsumer routing = new DefaultMQPushConsumer("example_router_con_grp");
        routing.setNamesrvAddr(rocketMQ.getNameServerAddr());
        // A new group with no stored offset reads p1_orders from its start, so nothing already on
        // the topic is skipped.
        routing.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        routing.subscribe("p1_orders", "*");
        routing.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            try {
                for (MessageExt msg : msgs) {
                    // The target is local_ plus the sender's mod property, so a message from
                    // module orders lands on local_orders.
                    router.send(new Message("local_" + msg.getUserProperty("mod"), msg.getTags(), msg.getBody()));
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            } catch (Exception e) {
                // One failed send redelivers the whole batch, so messages already forwarded from
                // it go out again.
                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
        });
        routing.start();

        TransferData result = new TransferData();
        // The args o-1 and 3 match create(String, int), and result then holds what the local run
        // returned.
        transfer.distribute("createOrder", "{\"args\":[\"o-1\",3],\"redisInfo\":{}}", result);
        System.out.println("local transaction returned: " + result.getData());
        boolean received = RECEIVED.await(60, TimeUnit.SECONDS);
        System.out.println(received ? "the call was received on local_orders" : "the call was not received in 60 s");

        // The consumer stops before the producer it forwards through, and the broker closes after
        // all its clients.
        routing.shutdown();
        router.shutdown();
        transfer.shutdown();
        server.stop();
        rocketMQ.close();
        System.exit(received ? 0 : 1);
    }
}

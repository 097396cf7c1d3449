/*
 * Tests the sending side of the Transfer singleton for module m1 on platform p1, against a
 * RocketMQ broker running in this JVM and a local HTTP server that reports modules and platforms.
 * start() brings up the broker, the server and Transfer, in that order, and then a push consumer
 * on topic p1_m1 that collects every delivered message into RECEIVED. Transfer is initialized on
 * this package, where Business marks its methods with @TransferMethod. The tests share the
 * singleton and the queue, so they run in name order. e_ shuts Transfer down and has to come last.
 * assertArrives drains the queue until it finds the expected body.
 */
package com.ralvalor.transfer.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.ralvalor.transfer.PreloadService;
import com.ralvalor.transfer.Transfer;
import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.entity.Account;
import com.ralvalor.transfer.entity.RedisInfo;
import com.ralvalor.transfer.entity.TransferData;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.exception.BaseException;
import com.ralvalor.transfer.exception.ParameterException;
import com.ralvalor.transfer.exception.UnsupportedException;
import com.ralvalor.transfer.support.EmbeddedRocketMQ;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import transferserver.TransferServerStub;

/**
 * The sending jobs of module m1 on platform p1, through Transfer as a business module calls it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferSendTest {
    private static EmbeddedRocketMQ rocketMQ;
    private static TransferServerStub server;
    private static DefaultMQPushConsumer downstream;
    /**
     * Filled by the consumer's threads and drained by assertArrives; a message polled there with
     * another body is dropped, not put back.
     */
    private static final BlockingQueue<MessageExt> RECEIVED = new LinkedBlockingQueue<>();
    /**
     * The result of initialize is kept here so that test a_ asserts on it, instead of start()
     * failing on its own.
     */
    private static boolean initialized;

    /**
     * The transferName of each method is what the tests pass to distribute and duplicate, and it
     * comes back as the message tag and flag.
     */
    public static class Business {
        @TransferMethod(transferName = "sendOrder", preClass = Preload.class)
        public String order(String id) {
            return "order-" + id;
        }

        @TransferMethod(transferName = "sendFailing", preClass = Preload.class)
        public String failing(String id) {
            // This method always throws, so test d_ gets no data even though its message is still
            // delivered.
            throw new IllegalStateException("failing " + id);
        }
    }

    public static class Preload implements PreloadService {
        @Override
        public <T> T preloadBean(Class<T> cls) {
            // Always builds a new Business; Class.cast throws ClassCastException for any cls that
            // Business can't be cast to.
            return cls.cast(new Business());
        }

        @Override
        public void preloadCache(RedisInfo redisInfo) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Creates topics p1_m1 and local_m1; the downstream consumer reads only p1_m1.
        rocketMQ = new EmbeddedRocketMQ("p1_m1", "local_m1");
        server = TransferServerStub.start("p1", "p2", "平台");
        // This needs the broker and the server to be running first, because it is given their
        // addresses; it is called once for the whole class.
        initialized = Transfer.getInstance().initialize("p1", "m1", rocketMQ.getNameServerAddr(),
                "com.ralvalor.transfer.send", server.getAddress());
        downstream = new DefaultMQPushConsumer("downstream_grp");
        downstream.setNamesrvAddr(rocketMQ.getNameServerAddr());
        // Reading from the first offset keeps a message that is sent before the consumer's queues
        // are assigned from being missed.
        downstream.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        downstream.subscribe("p1_m1", "*");
        downstream.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
            RECEIVED.addAll(msgs);
            // Acknowledging every batch stops the broker from delivering it again.
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        downstream.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The consumer is stopped first and the broker last, because the consumer is still
        // connected to the broker.
        downstream.shutdown();
        server.stop();
        rocketMQ.close();
    }

    private static Account account(String platform) {
        Account account = new Account();
        account.setPlatform(platform);
        return account;
    }

    private static String body(String id) {
        // For example, body("7") gives {"args":["7"],"redisInfo":{}}.
        return "{\"args\":[\"" + id + "\"],\"redisInfo\":{}}";
    }

    /** Waits for the message on p1_m1 whose data is body, and checks how it was built. */
    private static void assertArrives(String flag, String body, long seconds) throws InterruptedException {
        // The deadline is absolute, and each poll waits only for the time left, so the whole wait
        // never goes past the given number of seconds.
        long deadline = System.currentTimeMillis() + seconds * 1000;
        MessageExt msg;
        while ((msg = RECEIVED.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            TransferMessage message = JSON.parseObject(new String(msg.getBody(), StandardCharsets.UTF_8), TransferMessage.class);
            // Messages with other bodies, such as ones left over from an earlier test, are
            // skipped.
            if (body.equals(message.getData())) {
                assertEquals(flag, msg.getTags());
                assertEquals("p1", message.getPlatform());
                assertEquals("m1", message.getModule());
                assertEquals(flag, message.getFlag());
                return;
            }
        }
        // Reached when poll returns null, which means the deadline passed with no matching
        // message.
        throw new AssertionError("no message with " + body + " on p1_m1");
    }

    @Test
    public void a_initializeRegistersTheModuleAndLoadsThePlatforms() {
        assertTrue(initialized);
        // There is exactly one POST to the module endpoint, and its body is "m1".
        assertEquals(Collections.singletonList("m1"), server.getModules());
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2", "平台")), Transfer.getInstance().getSupportedPlatforms());
    }

    @Test
    public void b_accountSortingGroupsAccountsByPlatform() {
        Map<String, Set<Account>> sorted = Transfer.getInstance()
                .accountSorting(Arrays.asList(account("p1"), account("p2"), account("p1")));
        assertEquals(2, sorted.get("p1").size());
        assertEquals(1, sorted.get("p2").size());
        sorted = Transfer.getInstance().accountSorting(Collections.singletonList(account("p1")));
        // Every supported platform becomes a key, even when it has no accounts, and such a
        // platform maps to an empty set.
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2", "平台")), sorted.keySet());
        assertTrue(sorted.get("p2").isEmpty());

        // An empty or null list throws ParameterException; one unsupported platform (p9) fails the
        // whole call, even when the other accounts are valid.
        assertThrows(ParameterException.class, () -> Transfer.getInstance().accountSorting(Collections.emptyList()));
        assertThrows(ParameterException.class, () -> Transfer.getInstance().accountSorting(null));
        assertThrows(UnsupportedException.class,
                () -> Transfer.getInstance().accountSorting(Arrays.asList(account("p1"), account("p9"))));
    }

    @Test
    public void c_distributeAndDuplicateRunTheMethodAndSendTheMessage() throws Exception {
        TransferData result = new TransferData();
        // The method's return value is written into result, and then a message with the same body
        // arrives on p1_m1.
        Transfer.getInstance().distribute("sendOrder", body("7"), result);
        assertEquals("order-7", result.getData());
        assertArrives("sendOrder", body("7"), 20);

        TransferData copy = new TransferData();
        Transfer.getInstance().duplicate("sendOrder", body("8"), copy);
        assertEquals("order-8", copy.getData());
        assertArrives("sendOrder", body("8"), 20);

        // A blank transfer name, a blank body or a null result holder each throws
        // ParameterException.
        assertThrows(ParameterException.class, () -> Transfer.getInstance().distribute("", body("9"), new TransferData()));
        assertThrows(ParameterException.class, () -> Transfer.getInstance().duplicate("sendOrder", "", new TransferData()));
        assertThrows(ParameterException.class, () -> Transfer.getInstance().distribute("sendOrder", body("9"), null));
    }

    @Test
    public void d_aFailedLocalTransactionIsCheckedBackAndCommitted() throws Exception {
        TransferData result = new TransferData();
        Transfer.getInstance().distribute("sendFailing", body("5"), result);
        assertNull(result.getData());
        // The wait is longer here than in c_, because the message arrives only after the broker
        // checks back on the transaction.
        assertArrives("sendFailing", body("5"), 30);
    }

    @Test
    public void e_afterShutdownASendFails() throws Exception {
        // Shutdown acts on the shared singleton, which is why this test's name sorts last.
        Transfer.getInstance().shutdown();
        TransferData result = new TransferData();
        assertThrows(BaseException.class, () -> Transfer.getInstance().distribute("sendOrder", body("6"), result));
        assertNull(result.getData());
        // If nothing arrives within 3 s, the failed send reached no consumer.
        assertNull(RECEIVED.poll(3, TimeUnit.SECONDS));
    }
}

/*
 * Runs module m2 on platform p1 against an embedded broker and a transfer-server stub, with
 * Transfer scanning com.ralvalor.transfer.receive for annotated methods and TransferComponent
 * classes. A plain producer puts TransferMessage JSON on local_m2, or on local_m3 for the orderly
 * consumer, the way the transfer server would, using the flag as tag. The receiving side runs on
 * broker consumer threads, so each call is recorded in a blocking queue that the test thread polls
 * in order.
 */
package com.ralvalor.transfer.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.ralvalor.transfer.PreloadService;
import com.ralvalor.transfer.Transfer;
import com.ralvalor.transfer.TransferListener;
import com.ralvalor.transfer.annotation.TransferComponent;
import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.asm.GenerateCodeTypeEnum;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.RedisInfo;
import com.ralvalor.transfer.entity.TransferData;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.mq.OrderlyConsumer;
import com.ralvalor.transfer.support.EmbeddedRocketMQ;
import com.ralvalor.transfer.support.Item;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import transferserver.TransferServerStub;

/**
 * The receiving jobs of module m2: messages routed to local_m2 (and local_m3 for the orderly
 * consumer) by a plain producer, as the transfer server would.
 */
public class TransferReceiveTest {
    /**
     * Shared by all tests. assertCalls takes entries in order, so anything one test leaves behind
     * shows up as a mismatch in the next.
     */
    private static final BlockingQueue<String> CALLS = new LinkedBlockingQueue<>();
    private static EmbeddedRocketMQ rocketMQ;
    private static TransferServerStub server;
    private static DefaultMQProducer router;

    public static class Business {
        @TransferMethod(transferName = "recvNormal", preClass = Preload.class)
        public void save(String user, long id, double amount, Item item) {
            CALLS.add("save:" + user + "," + id + "," + amount + "," + item.getName());
        }

        @TransferMethod(transferName = "recvPjp", preClass = Preload.class,
                generateType = GenerateCodeTypeEnum.GENERATE_CODE_TYPE_USEPJP)
        public void mark(String user) {
            // Records whether checkIsTransferReq was true while the bean method ran on the
            // receiving side.
            CALLS.add("mark:" + user + "," + Transfer.getInstance().checkIsTransferReq());
        }
    }

    public static class Preload implements PreloadService {
        @Override
        public <T> T preloadBean(Class<T> cls) {
            return cls.cast(new Business());
        }

        @Override
        public void preloadCache(RedisInfo redisInfo) {
            CALLS.add("preload");
        }
    }

    @TransferComponent(flag = "recvComponent")
    public static class Component implements TransferListener {
        @Override
        public ExecuteTransferRequestStatus executeTransferRequest(String data) {
            // data arrives as the raw string from the message, with no JSON decoding.
            CALLS.add("component:" + data);
            return ExecuteTransferRequestStatus.EXE_SUCCESS;
        }

        @Override
        public boolean executeLocalTransaction(TransferMessage transferMessage, TransferData data) {
            return true;
        }

        @Override
        public boolean checkLocalTransaction(TransferMessage transferMessage) {
            return true;
        }

        @Override
        public Object execute(Object[] args) {
            return null;
        }

        @Override
        public void setPreloadService(PreloadService preloadService) {
        }

        @Override
        public PreloadService getPreloadService() {
            return null;
        }

        @Override
        public void initCfg(TransferMethod transferMethod) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        rocketMQ = new EmbeddedRocketMQ("local_m2", "local_m3");
        server = TransferServerStub.start("p1");
        // Platform p1 and module m2, so this instance reads local_m2; the orderly consumer for m3
        // is started later in its own test.
        assertTrue(Transfer.getInstance().initialize("p1", "m2", rocketMQ.getNameServerAddr(),
                "com.ralvalor.transfer.receive", server.getAddress()));
        router = new DefaultMQProducer("router_grp");
        router.setNamesrvAddr(rocketMQ.getNameServerAddr());
        router.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        router.shutdown();
        // Started by a test rather than by start(), so it is stopped on its own here, before
        // Transfer and the broker.
        OrderlyConsumer.getInstance().shutdown();
        Transfer.getInstance().shutdown();
        server.stop();
        rocketMQ.close();
    }

    /** Puts the TransferMessage on topic as the transfer server routes it. */
    private static void route(String topic, String flag, String data) throws Exception {
        TransferMessage message = new TransferMessage();
        message.setPlatform("p1");
        message.setModule("m1");
        message.setFlag(flag);
        message.setData(data);
        // The flag doubles as the message tag, and the JSON is sent as UTF-8 bytes.
        router.send(new Message(topic, flag, JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8)));
    }

    private static void assertCalls(String... expected) throws InterruptedException {
        for (String call : expected) {
            // poll returns null after 30 s, so a call that never arrives fails as a mismatch
            // against null.
            assertEquals(call, CALLS.poll(30, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aNormalMethodIsPreloadedAndCalledWithConvertedArgs() throws Exception {
        route("local_m2", "recvNormal", "{\"args\":[\"u1\",42,1.5,{\"name\":\"n1\"}],\"redisInfo\":{}}");
        // preloadCache runs before the method, and the args arrive converted to String, long,
        // double and Item.
        assertCalls("preload", "save:u1,42,1.5,n1");
    }

    @Test
    public void aUsePjpMethodSeesThatTheRequestWasTransferred() throws Exception {
        route("local_m2", "recvPjp", "{\"args\":[\"u2\"],\"redisInfo\":{}}");
        // On receipt the USEPJP listener runs the bean method itself, and checkIsTransferReq is
        // false inside it.
        assertCalls("preload", "mark:u2,false");
    }

    @Test
    public void aTransferComponentReceivesItsFlag() throws Exception {
        route("local_m2", "recvComponent", "hello");
        // The component receives hello unchanged, and no preload comes before it.
        assertCalls("component:hello");
    }

    @Test
    public void theOrderlyConsumerHandsMessagesToTheListeners() throws Exception {
        TransferContext context = new TransferContext();
        context.setCurrentPlatfrom("p1");
        context.setCurrentModule("m3");
        context.setNameServerAddr(rocketMQ.getNameServerAddr());
        // Starts a consumer for module m3, which reads local_m3 alongside the m2 consumer that
        // start() set up.
        OrderlyConsumer.getInstance().startup(context);
        route("local_m3", "recvComponent", "first");
        route("local_m3", "recvComponent", "second");
        // Both messages arrive in the order they were sent.
        assertCalls("component:first", "component:second");
    }
}

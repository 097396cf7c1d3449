/*
 * Puts Plain (on AbstractTransferListener) and Aspect (on AbstractTransferAspectListener) through
 * one configuration read from the annotation on configured(). On receipt, the static outcome
 * supplier decides what execute returns or throws. On the local path, a proxy join point does this
 * instead. run also records the value checkIsTransferReq gives inside execute.
 */
package com.ralvalor.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.entity.RedisInfo;
import com.ralvalor.transfer.entity.TransferData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.Test;

/**
 * The initCfg rules of the two hand-written listener bases: resIsHandle with resKey/resValues,
 * and ignoreExceptionClasses.
 */
public class AbstractTransferListenersTest {
    private static final String DATA = "{\"args\":[],\"redisInfo\":{}}";
    /**
     * With resKey code and resValues {0}, this result matches; FAILED's code 1 does not.
     */
    private static final Object OK = JSONObject.parseObject("{\"code\":\"0\"}");
    private static final Object FAILED = JSONObject.parseObject("{\"code\":\"1\"}");
    private static final IllegalArgumentException IGNORED = new IllegalArgumentException("ignored");
    private static final IllegalStateException OTHER = new IllegalStateException("other");

    /**
     * Static and set by receive before each call, so the calls in these tests must not run at the
     * same time.
     */
    private static Supplier<Object> outcome;
    /**
     * Filled in call order, so the third test clears it first and reads Plain's entry before
     * Aspect's.
     */
    private static final List<Boolean> TRANSFER_REQ_INSIDE = new ArrayList<>();

    @TransferMethod(transferName = "cfg", preClass = NoPreload.class, resIsHandle = true, resKey = "code",
            resValues = {"0"}, ignoreExceptionClasses = IllegalArgumentException.class)
    public void configured() {
    }

    public static class NoPreload implements PreloadService {
        @Override
        public <T> T preloadBean(Class<T> cls) {
            return null;
        }

        @Override
        public void preloadCache(RedisInfo redisInfo) {
        }
    }

    private static Object run() {
        TRANSFER_REQ_INSIDE.add(Transfer.getInstance().checkIsTransferReq());
        return outcome.get();
    }

    public static class Plain extends AbstractTransferListener {
        @Override
        public Object execute(Object[] args) {
            return run();
        }
    }

    public static class Aspect extends AbstractTransferAspectListener {
        @Override
        public Object execute(Object[] args) {
            return run();
        }
    }

    private static TransferListener configure(TransferListener listener) throws Exception {
        listener.initCfg(AbstractTransferListenersTest.class.getMethod("configured").getAnnotation(TransferMethod.class));
        listener.setPreloadService(new NoPreload());
        return listener;
    }

    private static ExecuteTransferRequestStatus receive(TransferListener listener, Supplier<Object> result) {
        outcome = result;
        return listener.executeTransferRequest(DATA);
    }

    private static boolean send(TransferListener listener, TransferData data, Supplier<Object> result) throws Throwable {
        // Every method of the proxy, proceed included, answers result.get(). An unchecked
        // exception it throws reaches the listener unwrapped, which lets the test compare
        // data.getE() with IGNORED by identity.
        data.setJoinPoint((ProceedingJoinPoint) Proxy.newProxyInstance(ProceedingJoinPoint.class.getClassLoader(),
                new Class[]{ProceedingJoinPoint.class}, (proxy, method, args) -> result.get()));
        // A null message is passed, and the outcome comes from the join point set on data.
        return listener.executeLocalTransaction(null, data);
    }

    @Test
    public void receivedCallsFollowTheConfiguredRules() throws Exception {
        for (TransferListener listener : new TransferListener[]{configure(new Plain()), configure(new Aspect())}) {
            assertEquals(ExecuteTransferRequestStatus.EXE_SUCCESS, receive(listener, () -> OK));
            assertEquals(ExecuteTransferRequestStatus.RETRY_LATER, receive(listener, () -> FAILED));
            // IllegalArgumentException is listed in ignoreExceptionClasses, so the throw counts as
            // handled and nothing is retried.
            assertEquals(ExecuteTransferRequestStatus.EXE_SUCCESS, receive(listener, () -> { throw IGNORED; }));
            // IllegalStateException is not listed, so the call is retried later.
            assertEquals(ExecuteTransferRequestStatus.RETRY_LATER, receive(listener, () -> { throw OTHER; }));
        }
    }

    @Test
    public void localTransactionsFollowTheConfiguredRules() throws Throwable {
        for (TransferListener listener : new TransferListener[]{configure(new Plain()), configure(new Aspect())}) {
            TransferData data = new TransferData();
            assertTrue(send(listener, data, () -> OK));
            assertSame(OK, data.getData());
            assertFalse(send(listener, new TransferData(), () -> FAILED));
            data = new TransferData();
            // An ignored exception still commits, with the exception kept in e and no data.
            assertTrue(send(listener, data, () -> { throw IGNORED; }));
            assertSame(IGNORED, data.getE());
            assertNull(data.getData());
            assertFalse(send(listener, new TransferData(), () -> { throw OTHER; }));
            // Both bases answer false to a check-back.
            assertFalse(listener.checkLocalTransaction(null));
        }
    }

    @Test
    public void onlyTheAspectBaseMarksTheRequestBeforeTheMethod() throws Exception {
        TRANSFER_REQ_INSIDE.clear();
        for (TransferListener listener : new TransferListener[]{configure(new Plain()), configure(new Aspect())}) {
            // Each call runs on its own new thread, so each recorded value comes from a thread
            // that has run nothing else.
            Thread receiver = new Thread(() -> receive(listener, () -> OK));
            receiver.start();
            receiver.join();
        }
        // Plain's execute sees true and Aspect's sees false.
        assertEquals("[true, false]", TRANSFER_REQ_INSIDE.toString());
    }
}

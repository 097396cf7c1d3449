/*
 * Builds TransferListener classes at runtime with AsmTransferListenerGenerator for the annotated
 * methods of Business, loads them through TransferASMClassLoader and drives both paths. A normal
 * listener calls preloadCache and then the bean method, with the JSON args converted to the
 * parameter types. A USEPJP listener instead proceeds the caller's join point on the local path.
 * Business records its calls in the static CALLS list, which each test that reads it clears first.
 */
package com.ralvalor.transfer.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.transfer.PreloadService;
import com.ralvalor.transfer.Transfer;
import com.ralvalor.transfer.TransferListener;
import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.entity.RedisInfo;
import com.ralvalor.transfer.entity.TransferData;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.support.Item;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.Test;

public class AsmTransferListenerGeneratorTest {
    /**
     * Four args for save(String, long, double, Item): u1, 42, 1.5 and an object with name n1 and
     * count 3. The empty redisInfo object is what makes preloadCache see a non-null value.
     */
    private static final String DATA = "{\"args\":[\"u1\",42,1.5,{\"name\":\"n1\",\"count\":3}],\"redisInfo\":{}}";

    /** 业务方法及其调用记录 */
    public static class Business {
        public static final List<String> CALLS = new ArrayList<>();
        /**
         * Written on the receiver thread and read after join, which orders the write before the
         * read.
         */
        public static boolean transferReqInside;

        @TransferMethod(transferName = "genNormal", preClass = Preload.class)
        public String save(String user, long id, double amount, Item item) {
            CALLS.add("save:" + user + "," + id + "," + amount + "," + item.getName() + "," + item.getCount());
            return "saved-" + id;
        }

        @TransferMethod(transferName = "genPjp", preClass = Preload.class,
                generateType = GenerateCodeTypeEnum.GENERATE_CODE_TYPE_USEPJP)
        public void mark(String user) {
            transferReqInside = Transfer.getInstance().checkIsTransferReq();
            CALLS.add("mark:" + user);
        }

        @TransferMethod(transferName = "genCount", preClass = Preload.class)
        public int count(Integer a, Long b, double c, char d) {
            // With args 2, 40, 1.5 and "7" this gives 2 + 40 + 1 + 7 = 50, since the cast drops
            // the .5 and getNumericValue('7') is 7.
            return a + b.intValue() + (int) c + Character.getNumericValue(d);
        }
    }

    public static class Preload implements PreloadService {
        @Override
        public <T> T preloadBean(Class<T> cls) {
            return cls.cast(new Business());
        }

        @Override
        public void preloadCache(RedisInfo redisInfo) {
            Business.CALLS.add("preload:" + (redisInfo != null));
        }
    }

    private static TransferListener generate(String methodName, Class<?>... types) throws Exception {
        Method method = Business.class.getMethod(methodName, types);
        TransferMethod cfg = method.getAnnotation(TransferMethod.class);
        // A fresh loader for each listener, parented by the test thread's context loader, which
        // can see Business.
        AsmTransferListenerGenerator generator = new AsmTransferListenerGenerator(new TransferASMClassLoader());
        TransferListener listener = (TransferListener) generator
                .generateBussinesssClass(method, cfg.transferName(), cfg.generateType()).newInstance();
        listener.setPreloadService(new Preload());
        listener.initCfg(cfg);
        return listener;
    }

    private static TransferMessage message(String data) {
        TransferMessage message = new TransferMessage();
        message.setData(data);
        return message;
    }

    @Test
    public void normalListenerPreloadsThenCallsTheMethodWithConvertedArgs() throws Throwable {
        Business.CALLS.clear();
        TransferListener listener = generate("save", String.class, long.class, double.class, Item.class);

        assertEquals(ExecuteTransferRequestStatus.EXE_SUCCESS, listener.executeTransferRequest(DATA));
        // preloadCache runs before the method, and the converted args print back exactly as sent.
        assertEquals("[preload:true, save:u1,42,1.5,n1,3]", Business.CALLS.toString());

        TransferData result = new TransferData();
        assertTrue(listener.executeLocalTransaction(message(DATA), result));
        // On the local path, the method's return value goes into result, not into a status.
        assertEquals("saved-42", result.getData());
        assertTrue(listener.checkLocalTransaction(message(DATA)));
    }

    @Test
    public void usePjpListenerProceedsTheJoinPointAndMarksTheRequest() throws Throwable {
        Business.CALLS.clear();
        TransferListener listener = generate("mark", String.class);
        final List<Object[]> proceeded = new ArrayList<>();
        ProceedingJoinPoint joinPoint = (ProceedingJoinPoint) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ProceedingJoinPoint.class}, (proxy, m, a) -> {
                    // proceed receives the args array as its single argument, so a[0] is the
                    // Object[] the listener passed.
                    proceeded.add((Object[]) a[0]);
                    return "proceeded";
                });
        TransferData result = new TransferData();
        result.setJoinPoint(joinPoint);

        assertTrue(listener.executeLocalTransaction(message("{\"args\":[\"u2\"]}"), result));
        assertEquals("proceeded", result.getData());
        assertArrayEquals(new Object[]{"u2"}, proceeded.get(0));
        // Proceeding the join point replaces the direct call, so mark itself does not run here.
        assertTrue(Business.CALLS.isEmpty());

        Thread receiver = new Thread(() -> listener.executeTransferRequest("{\"args\":[\"u3\"],\"redisInfo\":{}}"));
        receiver.start();
        receiver.join();
        assertEquals("[preload:true, mark:u3]", Business.CALLS.toString());
        // Inside the bean method on the receiving thread, checkIsTransferReq returned false.
        assertFalse(Business.transferReqInside);
    }

    @Test
    public void wrapperParametersAndPrimitiveReturnsRunInBothGenerators() throws Throwable {
        String data = "{\"args\":[2,40,1.5,\"7\"],\"redisInfo\":{}}";
        TransferData result = new TransferData();
        assertTrue(generate("count", Integer.class, Long.class, double.class, char.class).executeLocalTransaction(message(data), result));
        // The int result comes back boxed, so it equals Integer 50.
        assertEquals(50, result.getData());

        Method method = Business.class.getMethod("count", Integer.class, Long.class, double.class, char.class);
        TransferListener plain = (TransferListener) new AsmTransferListenerGenerator(new TransferASMClassLoader())
                .generateBussinesssClass(method, "genCountPlain").newInstance();
        plain.setPreloadService(new Preload());
        TransferData plainResult = new TransferData();
        assertTrue(plain.executeLocalTransaction(message(data), plainResult));
        assertEquals(50, plainResult.getData());
        // on a small thread stack, as under -Xss192k
        FutureTask<ExecuteTransferRequestStatus> call = new FutureTask<>(() -> plain.executeTransferRequest(data));
        // Runs on a thread with a 192 KiB stack; a StackOverflowError there reaches call.get() as
        // an ExecutionException and fails the test.
        new Thread(null, call, "small-stack", 192 * 1024).start();
        assertEquals(ExecuteTransferRequestStatus.EXE_SUCCESS, call.get());
    }
}

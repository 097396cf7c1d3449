/*
 * Registers fixed-answer listeners under three flags on one shared context and feeds hand-built
 * batches to the concurrent and orderly listener implementations. Each body is a TransferMessage
 * as JSON whose flag picks the listener, and one body is not JSON at all. A batch fails as a whole
 * if any message cannot be parsed or gets RETRY_LATER, whatever its position. The check-back of
 * TransactionListenerImpl is tried with one listener that answers and one that throws.
 */
package com.ralvalor.transfer.mq.impl;

import static org.junit.Assert.assertEquals;

import com.ralvalor.transfer.AbstractTransferListener;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.TransferMessage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the concurrent and the orderly listener turn a batch into the consumer's status.
 */
public class MessageListenerImplTest {
    /**
     * Static and filled once in register, before any test runs, so all tests share the same three
     * listeners.
     */
    private static final TransferContext CONTEXT = new TransferContext();
    private static final MessageExt OK = message("{\"flag\":\"okFlag\",\"data\":\"d\"}");
    private static final MessageExt RETRY = message("{\"flag\":\"retryFlag\",\"data\":\"d\"}");
    private static final MessageExt NOT_A_MESSAGE = message("not json");
    private static final MessageExt CHECK_FAILS = message("{\"flag\":\"checkFails\",\"data\":\"d\"}");

    /** Answers a fixed status. */
    public static class FixedListener extends AbstractTransferListener {
        private final ExecuteTransferRequestStatus status;

        FixedListener(ExecuteTransferRequestStatus status) {
            this.status = status;
        }

        /**
         * This override skips the base class's own handling, so the status comes back without data
         * being read.
         */
        @Override
        public ExecuteTransferRequestStatus executeTransferRequest(String data) {
            return status;
        }

        @Override
        public Object execute(Object[] args) {
            return null;
        }
    }

    @BeforeClass
    public static void register() {
        CONTEXT.addListener("okFlag", new FixedListener(ExecuteTransferRequestStatus.EXE_SUCCESS));
        CONTEXT.addListener("retryFlag", new FixedListener(ExecuteTransferRequestStatus.RETRY_LATER));
        // Anonymous subclass that returns success on receipt but throws on check-back.
        CONTEXT.addListener("checkFails", new FixedListener(ExecuteTransferRequestStatus.EXE_SUCCESS) {
            @Override
            public boolean checkLocalTransaction(TransferMessage transferMessage) {
                throw new IllegalStateException("store unreachable");
            }
        });
    }

    private static MessageExt message(String body) {
        MessageExt msg = new MessageExt();
        // The body bytes are UTF-8, and no topic, tags or properties are set.
        msg.setBody(body.getBytes(StandardCharsets.UTF_8));
        return msg;
    }

    private static ConsumeConcurrentlyStatus concurrently(MessageExt... msgs) {
        // The consume context is null, so the result depends only on the messages and CONTEXT.
        return new MessageListenerConcurrentlyImpl(CONTEXT).consumeMessage(Arrays.asList(msgs), null);
    }

    private static ConsumeOrderlyStatus orderly(MessageExt... msgs) {
        return new MessageListenerOrderlyImpl(CONTEXT).consumeMessage(Arrays.asList(msgs), null);
    }

    @Test
    public void concurrentlyBatchIsRetriedWhenAnyMessageFails() {
        // An empty batch counts as consumed.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, concurrently());
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, concurrently(NOT_A_MESSAGE));
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, concurrently(RETRY));
        // Order does not matter: a failure before or after a success retries the whole batch, OK
        // included.
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, concurrently(RETRY, OK));
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, concurrently(OK, RETRY));
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, concurrently(OK, NOT_A_MESSAGE));
    }

    @Test
    public void orderlyBatchIsSuspendedWhenAnyMessageFails() {
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, orderly());
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, orderly(NOT_A_MESSAGE));
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, orderly(RETRY));
        // The orderly listener answers a failing batch by suspending the queue rather than
        // skipping the message.
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, orderly(RETRY, OK));
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, orderly(OK, RETRY));
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, orderly(OK, NOT_A_MESSAGE));
    }

    @Test
    public void aFailingCheckBackLeavesTheTransactionOpen() {
        TransactionListenerImpl listener = new TransactionListenerImpl(CONTEXT);
        // OK's listener keeps the base check-back, which answers false, so the half message is
        // rolled back.
        assertEquals(LocalTransactionState.ROLLBACK_MESSAGE, listener.checkLocalTransaction(OK));
        // A throwing check-back maps to UNKNOW, so the broker checks the transaction again later
        // instead of deciding it now.
        assertEquals(LocalTransactionState.UNKNOW, listener.checkLocalTransaction(CHECK_FAILS));
    }
}

package com.ralvalor.transfer.mq;

import static org.junit.Assert.assertThrows;

import com.ralvalor.transfer.context.TransferContext;

import org.apache.rocketmq.client.exception.MQClientException;
import org.junit.Test;

public class TransactionProducerTest {
    @Test
    public void aProducerThatCannotStartIsReported() {
        TransferContext context = new TransferContext();
        context.setCurrentPlatfrom("p1");
        // a group name takes no '.', so the producer refuses to start
        context.setCurrentModule("orders.v2");
        // as after a consumer that failed first: nothing to stop yet
        TransactionProducer.getInstance().shutdown();
        assertThrows(MQClientException.class, () -> TransactionProducer.getInstance().startup(context));
    }
}

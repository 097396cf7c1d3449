/*
 * Checks the names a TransferContext derives from its platform and module, and the URLs it builds
 * from the transfer-server address.
 */
package com.ralvalor.transfer.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * The group, topic and address names a module's context derives.
 */
public class TransferContextTest {

    /**
     * Sets platform and module through the setters and leaves every other field at its default.
     */
    private static TransferContext context(String platform, String module) {
        TransferContext context = new TransferContext();
        context.setCurrentPlatfrom(platform);
        context.setCurrentModule(module);
        return context;
    }

    @Test
    public void groupsAndTopicsComeFromPlatformAndModule() {
        TransferContext context = context("p1", "m1");
        assertEquals("p1_sdk_m1_con_grp", context.getConsumerGroup());
        assertEquals("p1_sdk_m1_pro_grp", context.getProducerGroup());
        assertEquals("local_m1", context.getSubscribeTopic());
        assertEquals("p1_m1", context.getSendMessgeTopic());
    }

    @Test
    public void namesNeedTheModuleAndTheSendTopicThePlatform() {
        TransferContext noModule = context("p1", "");
        // An empty module makes each module-based name throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, noModule::getConsumerGroup);
        assertThrows(IllegalArgumentException.class, noModule::getProducerGroup);
        assertThrows(IllegalArgumentException.class, noModule::getSubscribeTopic);
        assertThrows(IllegalArgumentException.class, context(null, "m1")::getSendMessgeTopic);
        // The subscribe topic uses only the module, so a null platform still gives local_m1 while
        // the send topic throws.
        assertEquals("local_m1", context(null, "m1").getSubscribeTopic());
    }

    @Test
    public void transferServerAddressesGetHttpOnlyWhenMissing() {
        TransferContext context = new TransferContext();
        context.setTransferServerAddr("127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080/transfer/api/module", context.getRegisterApiAddr());
        assertEquals("http://127.0.0.1:8080/transfer/api/platforms", context.getSupportedPlatformsAddr());
        context.setTransferServerAddr("https://tf.local");
        assertEquals("https://tf.local/transfer/api/module", context.getRegisterApiAddr());
        assertEquals("https://tf.local/transfer/api/platforms", context.getSupportedPlatformsAddr());
    }
}

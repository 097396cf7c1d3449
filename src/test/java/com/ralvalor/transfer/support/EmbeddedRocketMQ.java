/*
 * Runs a RocketMQ name server and then a broker inside this JVM, with their data in a new
 * temporary directory, and creates the given topics. The constructor returns only after the name
 * server has a route for every topic. The broker is started after the name server because it needs
 * the name server's address. getNameServerAddr gives clients the host:port to connect to. close
 * stops the broker, then the name server, and then deletes the directory.
 */
package com.ralvalor.transfer.support;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * A RocketMQ name server and broker inside this JVM, on free loopback ports, with the given
 * topics; a transaction left UNKNOW is checked back after about 1.5 s.
 */
public class EmbeddedRocketMQ implements AutoCloseable {
    static {
        // This runs once when the class loads, before any controller is built, so every remoting
        // command uses the version of the RocketMQ library on the classpath.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
    }

    private final File storeDir;
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String nameServerAddr;

    public EmbeddedRocketMQ(String... topics) throws Exception {
        // Each instance gets its own directory, which holds the kv config, the name server
        // properties and the commit log.
        storeDir = Files.createTempDirectory("rocketmq").toFile();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(storeDir, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(storeDir, "namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort());
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        nameServerAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(nameServerAddr);
        // Both values are in milliseconds; together they set how soon an unresolved transaction is
        // checked back.
        brokerConfig.setTransactionTimeOut(1000);
        brokerConfig.setTransactionCheckInterval(1000);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        // freeBrokerPort also makes sure that the neighbouring ports the broker binds are free.
        brokerNetty.setListenPort(freeBrokerPort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(storeDir.getPath());
        storeConfig.setStorePathCommitLog(new File(storeDir, "commitlog").getPath());
        // A commit log file of 10 MiB (10,485,760 bytes) keeps the temporary store small.
        storeConfig.setMappedFileSizeCommitLog(10 * 1024 * 1024);
        storeConfig.setHaListenPort(brokerNetty.getListenPort() + 1);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        // Construction fails before start if the broker can't initialize, for example when its
        // store can't be opened.
        if (!broker.initialize()) {
            throw new IllegalStateException("broker failed to initialize");
        }
        for (String topic : topics) {
            // Each topic gets one read queue and one write queue. The topics are registered before
            // start, so the broker's first registration with the name server already includes
            // them.
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
        }
        broker.start();
        // One 30 s deadline covers all topics together, not each topic separately.
        long deadline = System.currentTimeMillis() + 30000;
        for (String topic : topics) {
            // This returns null until the broker has registered the topic, so the loop checks
            // again every 100 ms.
            while (namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("no route for " + topic);
                }
                Thread.sleep(100);
            }
        }
    }

    public String getNameServerAddr() {
        return nameServerAddr;
    }

    @Override
    public void close() throws IOException {
        broker.shutdown();
        namesrv.shutdown();
        // deleteQuietly does not throw, so a file left locked does not make close fail.
        FileUtils.deleteQuietly(storeDir);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The broker also listens on port - 2 (its fast port) and port + 1 (HA).
     */
    private static int freeBrokerPort() throws IOException {
        // This tries OS-chosen ports until their neighbours are also free; for example, 40000 is
        // accepted only if 39998 and 40001 can be bound.
        while (true) {
            int port = freePort();
            if (port > 1024 && isFree(port - 2) && isFree(port + 1)) {
                return port;
            }
        }
    }

    private static boolean isFree(int port) {
        // If binding succeeds, the port is free; the socket is closed on return, so the port is
        // released again.
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

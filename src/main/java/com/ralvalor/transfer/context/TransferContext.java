/*
 * Holds one node's runtime settings (platform, module, RocketMQ name server, transfer-server
 * address) and derives from them the group names, topics and HTTP endpoints that the producer and
 * consumer are started with. The group and topic getters need the module set first, and
 * getSendMessgeTopic also needs the platform; the two URL getters need the transfer-server
 * address. The transfer flag is a static per-thread value and the listener map is static, so both
 * are shared by every instance, while the platform set and the registration flag belong to each
 * instance.
 */
package com.ralvalor.transfer.context;

import com.ralvalor.transfer.TransferListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TransferContext {
    private static final String SDK = "_sdk_";
    private static final String UNDERSCORE = "_";
    /**
     * 本地业务节点订阅的 topic 的前缀
     */
    private static final String LOCAL_TOPIC_PREFIX = "local_";
    /**
     * 本地消费者消费组的后缀
     */
    private static final String MODULE_CONSUMER_GROUP_SUFFIX = "_con_grp";
    /**
     * 本地生产者生产组的后缀
     */
    private static final String MODULE_PRODUCER_GROUP_SUFFIX = "_pro_grp";
    /**
     * 发送事务消息时执行本地事务的监听器实例的映射表。
     */
    private static final Map<String, TransferListener> LISTENERS = new HashMap<>();

    /**
     * 当前平台
     */
    private String currentPlatfrom;
    /**
     * 当前业务节点(模块)
     */
    private String currentModule;
    /**
     * RocketMQ 的 name server 的地址
     */
    private String nameServerAddr;
    /**
     * 中转服务的地址
     */
    private String transferServerAddr;
    /**
     * 是否已注册
     */
    private boolean registed = false;

    private final Set<String> platforms = new HashSet<>();
    /**
     * 当前是否可以转发
     */
    public static final ThreadLocal<Boolean> isTransfer = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // Each thread starts out allowed to transfer until setIsTransfer(false) is called on
            // that thread.
            return true;
        }
    };

    public Boolean getIsTransfer() {
        return isTransfer.get();
    }
    public void setIsTransfer(boolean doTransfer) {
        isTransfer.set(doTransfer);
    }
    /**
     * Clears only the calling thread's value; its next get returns the default true again.
     */
    public void remove() {
        isTransfer.remove();
    }

    /**
     * Only the module is checked here. Example: platform "p" and module "m" give
     * "p_sdk_m_con_grp".
     */
    public String getConsumerGroup() throws IllegalArgumentException {
        if( StringUtils.isEmpty(this.currentModule)) {
            throw new IllegalArgumentException("The current module is not set.");
        }

        return this.currentPlatfrom + SDK + this.currentModule + MODULE_CONSUMER_GROUP_SUFFIX;
    }

    /**
     * Same shape as the consumer group: platform "p" and module "m" give "p_sdk_m_pro_grp".
     */
    public String getProducerGroup() throws IllegalArgumentException {
        if( StringUtils.isEmpty(this.currentModule)) {
            throw new IllegalArgumentException("The current module is not set.");
        }

        return this.currentPlatfrom + SDK + this.currentModule + MODULE_PRODUCER_GROUP_SUFFIX;
    }

    public String getCurrentPlatfrom() {
        return currentPlatfrom;
    }
    public void setCurrentPlatfrom(String currentPlatfrom) {
        this.currentPlatfrom = currentPlatfrom;
    }

    public String getCurrentModule() {
        return currentModule;
    }
    public void setCurrentModule(String currentModule) {
        this.currentModule = currentModule;
    }
    /**
     * Depends only on the module: module "m" subscribes to "local_m".
     */
    public String getSubscribeTopic() throws IllegalArgumentException {
        if(StringUtils.isEmpty(this.currentModule)) {
            throw new IllegalArgumentException("The current module is not set.");
        }
        return LOCAL_TOPIC_PREFIX + this.currentModule;
    }

    /**
     * Both parts are checked. Example: platform "p" and module "m" send to "p_m".
     */
    public String getSendMessgeTopic() throws IllegalArgumentException {
        if(StringUtils.isEmpty(this.currentPlatfrom)) {
            throw new IllegalArgumentException("The current platform is not set.");
        }
        if(StringUtils.isEmpty(this.currentModule)) {
            throw new IllegalArgumentException("The current module is not set.");
        }

        return this.currentPlatfrom + UNDERSCORE + this.currentModule;
    }


    public String getNameServerAddr() {
        return nameServerAddr;
    }
    public void setNameServerAddr(String nameServerAddr) {
        this.nameServerAddr = nameServerAddr;
    }

    public void setTransferServerAddr(String transferServerAddr) {
        this.transferServerAddr = transferServerAddr;
    }
    public String getRegisterApiAddr() {
        String apiPath = "/transfer/api/module";
        if(transferServerAddr.startsWith("http")) {
            return transferServerAddr + apiPath;
        } else {
            return "http://" + transferServerAddr + apiPath;
        }
    }

    /**
     * Builds the URL the same way as getRegisterApiAddr, with the platforms path instead.
     */
    public String getSupportedPlatformsAddr() {
        String apiPath = "/transfer/api/platforms";
        if(transferServerAddr.startsWith("http")) {
            return transferServerAddr + apiPath;
        } else {
            return "http://" + transferServerAddr + apiPath;
        }
    }

    public boolean isRegisted() {
        return registed;
    }

    public void setRegisted(boolean registed) {
        this.registed = registed;
    }

    /**
     * LISTENERS is static, so a listener added through any context is visible to all of them; a
     * second listener under the same flag replaces the first.
     */
    public void addListener(String flag, TransferListener listener) {
        LISTENERS.put(flag, listener);
    }

    public TransferListener getListener(String flag) {
        return LISTENERS.get(flag);
    }

    /**
     * Returns the live set, not a copy, so callers see later calls to setPlatforms.
     */
    public Set<String> getPlatforms() {
        return platforms;
    }

    /**
     * Replaces the contents in place rather than swapping the field, so a set obtained earlier
     * from getPlatforms reflects the new values.
     */
    public void setPlatforms(Set<String> newPlatforms) {
        if(!this.platforms.isEmpty()) {
            this.platforms.clear();
        }

        this.platforms.addAll(newPlatforms);

    }
}

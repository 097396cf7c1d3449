/*
 * Gives a transfer service that starts a message consumer and a transactional producer, groups
 * accounts by platform, and sends JSON-wrapped transfer messages. initialize must run first, since
 * it stores the TransferContext that accountSorting, distribute and duplicate all read. distribute
 * and duplicate each build a TransferMessage from the context's current platform and module plus
 * the caller's flag and body, serialize it with fastjson, and send it through the producer in a
 * transaction. shutdown stops the consumer and then the producer.
 */
package com.ralvalor.transfer.service.impl;

import com.alibaba.fastjson.JSON;
import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.Account;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.mq.ConcurrentlyConsumer;
import com.ralvalor.transfer.mq.TransactionProducer;
import com.ralvalor.transfer.service.TransferService;
import com.ralvalor.transfer.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransferServiceImpl implements TransferService {
    /**
     * Both the consumer and the producer are fetched through getInstance when this object is
     * constructed, before any context exists.
     */
    private final ConcurrentlyConsumer concurrentlyConsumer = ConcurrentlyConsumer.getInstance();
    private final TransactionProducer producer = TransactionProducer.getInstance();
    private TransferContext context;

    @Override
    public boolean initialize(TransferContext context) {
        // The context is kept even when startup below throws, so a failed initialize still leaves
        // it set.
        this.context = context;

        try {
            // The consumer starts before the producer; if it throws, the producer is never started
            // and false is returned.
            concurrentlyConsumer.startup(context);
            producer.startup(context);
            return true;
        } catch (Exception e) {
            LoggerUtil.error("Exception detail:{}", Utils.getStackTrace(e));
            return false;
        }
    }

    @Override
    public Map<String, Set<Account>> accountSorting(List<Account> orgAccounts) {
        // Each context platform gets a key, even with no matching accounts. Example: platforms {A,
        // B} and accounts a1(A), a2(A) give {A: {a1, a2}, B: {}}. Accounts whose platform is not
        // in the context are left out.
        Map<String, Set<Account>> result = new HashMap<String, Set<Account>>();
        //取出所有的平台
        final Set<String> platforms = context.getPlatforms();
        for (String platform : platforms) {
            Set<Account> platformAccountSet = new HashSet<Account>();
            for (Account account : orgAccounts) {
                // Every account needs a non-null platform here, and set membership follows
                // Account's equals and hashCode.
                if (account.getPlatform().equals(platform)) {
                    platformAccountSet.add(account);
                }
            }
            result.put(platform, platformAccountSet);
        }

        return result;
    }

    @Override
    public void distribute(String flag, String body, Object result) {
        TransferMessage message = new TransferMessage();
        message.setPlatform(context.getCurrentPlatfrom());
        message.setModule(context.getCurrentModule());
        message.setFlag(flag);
        message.setData(body);
        // The caller's result object is passed to the producer unchanged, alongside the flag and
        // the JSON text.
        producer.sendMessageInTransaction(context, flag, JSON.toJSONString(message), result);
    }

    @Override
    public void duplicate(String flag, String body, Object result) {
        TransferMessage message = new TransferMessage();
        message.setPlatform(context.getCurrentPlatfrom());
        message.setModule(context.getCurrentModule());
        message.setFlag(flag);
        message.setData(body);
        //调用接口。
        producer.sendMessageInTransaction(context, flag, JSON.toJSONString(message), result);
    }

    @Override
    public void shutdown() {
        concurrentlyConsumer.shutdown();
        producer.shutdown();
    }
}

package com.ralvalor.transfer.service;

import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.Account;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description 业务层Service接口
 */
public interface TransferService {

    /**
     * Binds the context and starts the MQ clients, and returns false when startup fails. The other
     * methods rely on the context set here.
     */
    boolean initialize(TransferContext context);

    /**
     * 根据指定的platform对选中的账号进行分类
     * @param accounts  账号集合
     * @return 返回按platform分好类的账号集合
     */
    Map<String, Set<Account>> accountSorting(List<Account> accounts);

    /**
     * case 1 : 指定分发
     * @param flag         事务来源
     * @param body         具体操作的内容
     * @param transferResult 存储任务执行中的result信息
     */
    void distribute(String flag, String body, Object transferResult);

    /**
     * case 2 : 同一平台同时应用的都需要执行
     * @param flag   事务来源
     * @param body   具体操作的内容
     * @param transferResult 存储任务执行中的result信息
     */
    void duplicate(String flag, String body, Object transferResult);

    /**
     * 停止所有消息队列的Consumer和Producer
     */
    void shutdown();
}

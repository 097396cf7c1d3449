/*
 * Base transfer listener that runs a business method and turns its outcome into a queue status or
 * a commit/rollback verdict. initCfg and setPreloadService must run before either execute method,
 * since both read the config and preloader fields. On receipt it first clears the shared Transfer
 * request flag, then preloads cache from the parsed message and calls the subclass's execute.
 */
package com.ralvalor.transfer;

import com.alibaba.fastjson.JSONObject;
import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.annotation.TransferMethod;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.entity.MessageBody;
import com.ralvalor.transfer.entity.TransferBussinessCfg;
import com.ralvalor.transfer.entity.TransferData;
import com.ralvalor.transfer.entity.TransferMessage;
import com.ralvalor.transfer.util.Utils;

public abstract class AbstractTransferAspectListener implements TransferListener{
    //预热loader
    protected PreloadService preloadService;
    //业务方法配置
    protected TransferBussinessCfg transferBussinessCfg;

    @Override
    public void initCfg(TransferMethod transferMethod) {
        transferBussinessCfg = new TransferBussinessCfg();
        transferBussinessCfg.setIgnoreExceptionClasses(transferMethod.ignoreExceptionClasses());
        transferBussinessCfg.setResIsHandle(transferMethod.resIsHandle());
        transferBussinessCfg.setResKey(transferMethod.resKey());
        transferBussinessCfg.setResValues(transferMethod.resValues());
    }

    @Override
    public PreloadService getPreloadService() {
        return preloadService;
    }

    @Override
    public void setPreloadService(PreloadService preloadService) {
        this.preloadService = preloadService;
    }

    @Override
    public ExecuteTransferRequestStatus executeTransferRequest(String data) {
        //1.接收者标记避免重复请求
        Transfer.getInstance().setReqTransfer();

        //2.接收端业务处理,这里会调用到预热service进行业务预热处理
        MessageBody messageBody = JSONObject.parseObject(data, MessageBody.class);
        // Parsing and preloading sit outside the try, so their failures propagate instead of
        // becoming RETRY_LATER.
        preloadService.preloadCache(messageBody.getRedisInfo());

        //3.接收端业务执行
        try {
            Object result = execute(messageBody.getArgs());
            if (transferBussinessCfg.isResIsHandle()) {
                // With result checking on, Utils.proceed judges the returned object against resKey
                // and resValues; false means retry later even though nothing was thrown.
                return Utils.proceed(result, transferBussinessCfg.getResKey(), transferBussinessCfg.getResValues())
                        ? ExecuteTransferRequestStatus.EXE_SUCCESS : ExecuteTransferRequestStatus.RETRY_LATER;
            }
            return ExecuteTransferRequestStatus.EXE_SUCCESS;
        } catch (Throwable e) {
            LoggerUtil.error("executeTransferRequest error,detail:{}", e.getMessage());
            // A throwable matching an ignore class counts as success, so the message is not
            // redelivered; anything else, Errors included, asks for a retry.
            return ignoreException(e, transferBussinessCfg.getIgnoreExceptionClasses()) ? ExecuteTransferRequestStatus.EXE_SUCCESS : ExecuteTransferRequestStatus.RETRY_LATER;
        }
    }

    @Override
    public boolean executeLocalTransaction(TransferMessage transferMessage, TransferData data) throws Throwable{
        try {
            data.setData(data.getJoinPoint().proceed(data.getArgs()));
        } catch (Throwable e) {
            // The throwable is stored on data, not rethrown; per the interface true commits and
            // false rolls back, so an ignored exception still commits.
            data.setE(e);
            LoggerUtil.error("executeLocalTransaction error,detail:{}", e.getMessage());
            return ignoreException(e, transferBussinessCfg.getIgnoreExceptionClasses());
        }
        if (transferBussinessCfg.isResIsHandle()) {
            return Utils.proceed(data.getData(), transferBussinessCfg.getResKey(), transferBussinessCfg.getResValues());
        }
        return true;
    }

    @Override
    public boolean checkLocalTransaction(TransferMessage transferMessage) {
        return false;
    }

    /**
     * 判断这个异常是否属于需要过滤的异常，如果是忽略此种异常返回true；否则返回false
     */
    protected boolean ignoreException(Throwable e, Class[] ignoreExceptionClasses) {
        // isInstance also matches subclasses, and an empty array ignores nothing; for example,
        // with RuntimeException listed, an IllegalStateException returns true.
        for (Class clazz : ignoreExceptionClasses) {
            if (clazz.isInstance(e)) {
                return true;
            }
        }

        return false;
    }
}

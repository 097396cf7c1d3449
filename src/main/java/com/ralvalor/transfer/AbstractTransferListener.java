/*
 * Base transfer listener for the receiving and sending sides: it runs the business method and maps
 * exceptions and returned values to a queue status or a local-transaction verdict. Configuration
 * comes from the TransferMethod annotation via initCfg, and the preloader via setPreloadService;
 * both must be set first. Unlike AbstractTransferAspectListener, receipt does not touch the shared
 * Transfer request flag.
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

public abstract class AbstractTransferListener implements TransferListener{
    //预热loader
    protected PreloadService preloadService;
    //业务方法配置
    protected TransferBussinessCfg transferBussinessCfg;

    @Override
    public void initCfg(TransferMethod transferMethod) {
        // Each call builds a new config object, so all four settings are replaced together from
        // the given annotation.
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
        //1.业务预热处理
        MessageBody messageBody = JSONObject.parseObject(data, MessageBody.class);
        // The message is parsed and cache preloaded before the try, so a malformed body or a
        // preload failure propagates rather than returning RETRY_LATER.
        preloadService.preloadCache(messageBody.getRedisInfo());

        //2.执行业务
        try {
            Object result = execute(messageBody.getArgs());
            if (transferBussinessCfg.isResIsHandle()) {
                return Utils.proceed(result, transferBussinessCfg.getResKey(), transferBussinessCfg.getResValues())
                        ? ExecuteTransferRequestStatus.EXE_SUCCESS : ExecuteTransferRequestStatus.RETRY_LATER;
            }
            return ExecuteTransferRequestStatus.EXE_SUCCESS;
        } catch (Throwable e) {
            LoggerUtil.error("executeTransferRequest error,detail:{}", e.getMessage());
            // Ignored exceptions report EXE_SUCCESS, which drops the message from the queue; other
            // throwables return RETRY_LATER so it is put back.
            return ignoreException(e, transferBussinessCfg.getIgnoreExceptionClasses()) ? ExecuteTransferRequestStatus.EXE_SUCCESS : ExecuteTransferRequestStatus.RETRY_LATER;
        }
    }

    @Override
    public boolean executeLocalTransaction(TransferMessage transferMessage, TransferData data) throws Throwable{
        try {
            data.setData(data.getJoinPoint().proceed(data.getArgs()));
        } catch (Throwable e) {
            data.setE(e);
            LoggerUtil.error("executeLocalTransaction error,detail:{}", e.getMessage());
            // An ignored exception yields true, which the interface treats as commit; otherwise
            // false rolls back, and the exception stays available on data.
            return ignoreException(e, transferBussinessCfg.getIgnoreExceptionClasses());
        }
        if (transferBussinessCfg.isResIsHandle()) {
            // Even a normal return can roll back when result checking is on and Utils.proceed
            // rejects the value.
            return Utils.proceed(data.getData(), transferBussinessCfg.getResKey(), transferBussinessCfg.getResValues());
        }
        return true;
    }

    @Override
    public boolean checkLocalTransaction(TransferMessage transferMessage) {
        // The check-back always answers false, the interface's rollback value.
        return false;
    }

    /**
     * 判断这个异常是否属于需要过滤的异常，如果是忽略此种异常返回true；否则返回false
     */
    protected boolean ignoreException(Throwable e, Class[] ignoreExceptionClasses) {
        for (Class clazz : ignoreExceptionClasses) {
            if (clazz.isInstance(e)) {
                return true;
            }
        }

        return false;
    }
}

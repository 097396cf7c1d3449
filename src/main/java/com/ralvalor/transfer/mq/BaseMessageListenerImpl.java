/*
 * Gives message listeners shared steps: decode a RocketMQ message body as UTF-8 JSON into a
 * TransferMessage, then pass its data to the listener the context holds for the message's flag,
 * returning that listener's status.
 */
package com.ralvalor.transfer.mq;

import com.alibaba.fastjson.JSON;
import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.transfer.constant.ExecuteTransferRequestStatus;
import com.ralvalor.transfer.context.TransferContext;
import com.ralvalor.transfer.entity.TransferMessage;

import java.io.UnsupportedEncodingException;

import org.apache.rocketmq.common.message.MessageExt;

public abstract class BaseMessageListenerImpl {

    protected TransferMessage createTransferMessage(MessageExt msg) throws UnsupportedEncodingException {
        TransferMessage tmsg = JSON.parseObject(getMsgBody(msg), TransferMessage.class);
        // A null parse result is logged and returned as null, so callers must check it before
        // executing the request.
        if(tmsg == null) {
            LoggerUtil.warn("Failed to parse msgBody into TransferMessage object.");
            return null;
        }

        return tmsg;
    }

    protected ExecuteTransferRequestStatus executeTransferRequest(TransferContext context, TransferMessage tmsg) {
        // Expects a non-null message.
        return context.getListener(tmsg.getFlag()).executeTransferRequest(tmsg.getData());
    }

    private String getMsgBody(MessageExt msg) throws UnsupportedEncodingException {
        String msgBody = new String(msg.getBody(), "UTF-8");
        LoggerUtil.debug("message body:{}", msgBody);
        return msgBody;
    }
}

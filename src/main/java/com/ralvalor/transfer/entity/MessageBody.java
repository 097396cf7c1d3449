/*
 * Bean for the business data; the tests write it as JSON with an args array and a redisInfo
 * object, which a local call may omit.
 */
package com.ralvalor.transfer.entity;

/**
 * 消息的业务数据：预热信息和业务方法的参数
 */
public class MessageBody {
    private RedisInfo redisInfo;

    private Object[] args;

    public RedisInfo getRedisInfo() {
        return redisInfo;
    }

    public void setRedisInfo(RedisInfo redisInfo) {
        this.redisInfo = redisInfo;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }
}

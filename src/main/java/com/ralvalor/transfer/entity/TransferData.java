/*
 * Passed from caller to listener for one local transaction: the caller may set the join point, and
 * the listener fills in the outcome.
 */
package com.ralvalor.transfer.entity;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 发送方执行本地事务使用的数据，业务方法的返回值和异常也存放在这里
 */
public class TransferData {
    private Object data;

    /**
     * Set, with data left null, when the business method throws an exception the listener is
     * configured to ignore.
     */
    private Throwable e;

    private ProceedingJoinPoint joinPoint;

    private Object[] args;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Throwable getE() {
        return e;
    }

    public void setE(Throwable e) {
        this.e = e;
    }

    public ProceedingJoinPoint getJoinPoint() {
        return joinPoint;
    }

    public void setJoinPoint(ProceedingJoinPoint joinPoint) {
        this.joinPoint = joinPoint;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }
}

package com.ralvalor.transfer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于本地事务提交，并判断提交条件
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TransferCommit {

    /**
     * 提交条件判断key值，如不填则默认取"res"
     */
    String key() default "res";

    /**
     * 事物提交的值，如不填默认取"200"
     */
    String[] value() default {"200"};
}

package com.ralvalor.transfer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 用于标识一个业务处理类
 * @Package com.ralvalor.transfer.annotation
 * @ClassName: TransferComponent
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TransferComponent {

    /**
     * 用于具体的业务逻辑
     * @return
     */
    String flag() default "";

}

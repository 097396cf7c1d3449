package com.ralvalor.transfer.annotation;

import com.ralvalor.transfer.constant.TranferTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 标记用于接收TransferServer的接口
 * @Package com.ralvalor.transfer.annotation
 * @ClassName: TransferMethod
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TransferMethod {
    /**
     * 迁移类型
     * @return
     */
    TranferTypeEnum transferType() default TranferTypeEnum.TRANSFER_TYPE_IGNORE;

    /**
     * 迁移名称
     * @return
     */
    String transferName() default "";

}

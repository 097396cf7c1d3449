package com.ralvalor.transfer.annotation;

import com.ralvalor.transfer.PreloadService;
import com.ralvalor.transfer.asm.GenerateCodeTypeEnum;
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

    //前置服务
    Class<? extends PreloadService> preClass();

    //生成类型
    GenerateCodeTypeEnum generateType() default GenerateCodeTypeEnum.GENERATE_CODE_TYPE_NORMAL;

    /**
     * 可忽略的异常，出现时视为执行成功
     */
    Class[] ignoreExceptionClasses() default {};

    /**
     * 是否按返回结果判断执行是否成功
     */
    boolean resIsHandle() default false;

    /**
     * 结果判断key值，如不填则默认取"res"
     */
    String resKey() default "res";

    /**
     * 视为成功的值，如不填默认取"200"
     */
    String[] resValues() default {"200"};
}

package com.ralvalor.transfer.annotation;

import com.ralvalor.transfer.PreloadService;
import com.ralvalor.transfer.asm.GenerateCodeTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description : 流转字段接口标识
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AsmGenerated {
    //流转中台名称
    String transferName();
    //前置服务
    Class<? extends PreloadService> preClass() ;
    //生成类型
    GenerateCodeTypeEnum generateType() default GenerateCodeTypeEnum.GENERATE_CODE_TYPE_NORMAL;
}

/*
 * Generates, with ASM, a subclass of AbstractTransferListener that turns a JSON-encoded call into
 * a call on one reflected business method, then defines that class through a
 * TransferASMClassLoader. Both generateBussinesssClass overloads emit a constructor plus
 * executeTransferRequest, executeLocalTransaction, checkLocalTransaction and execute. The first
 * two parse a MessageBody from the incoming string with fastjson and pass its args array to
 * execute, or to a ProceedingJoinPoint in the join-point mode. execute fetches the target bean
 * from preloadService, converts each array element to the declared parameter type, invokes the
 * method and boxes its result. pushArg and box emit the shared instruction patterns, and the first
 * overload also writes the class file to the classpath root through outputClazz before defining
 * it.
 */
package com.ralvalor.transfer.asm;

import static org.objectweb.asm.Opcodes.*;

import com.ralvalor.common.logger.LoggerUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * 实现生成字节码工具类
 */
public class AsmTransferListenerGenerator {

    /**
     * Pattern used only by convert for Date targets, so the text must carry milliseconds after a
     * dot, for example "... 10:15:30.250".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * 动态生成类包路径
     */
    public static final String GENERATE_CLASS_PACKAGE = "com/ralvalor/transfer/asm/";

    /**
     * 动态产生类定义时的package名
     */
    public static final String DEFINE_CLASS_PACKAGE = "com.ralvalor.transfer.asm.";

    /**
     * The lower-case names match the output of Type.getInternalName for primitive classes, which
     * is the class name with dots turned into slashes, so int.class yields "int" and equals
     * TYPE_INT.
     */
    public static final String TYPE_INT = "int";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_CHAR = "char";
    public static final String TYPE_BYTE = "byte";

    public static final String TYPE_SHORT = "short";
    public static final String TYPE_FLOAT = "float";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_BOOLEAN = "boolean";
    /**
     * The slash form is needed because the second overload compares it with internal names, where
     * String.class yields "java/lang/String", not "java.lang.String".
     */
    public static final String TYPE_STRING = "java/lang/String";



    /**
     * Internal names of the wrapper classes, matched by the second overload so that boxed
     * parameters are rebuilt as wrapper objects and passed without unboxing.
     */
    public static final String PACK_TYPE_INT = "java/lang/Integer";
    public static final String PACK_TYPE_LONG = "java/lang/Long";
    public static final String PACK_TYPE_CHAR = "java/lang/Character";
    public static final String PACK_TYPE_BYTE = "java/lang/Byte";


    public static final String PACK_TYPE_SHORT = "java/lang/Short";
    public static final String PACK_TYPE_FLOAT = "java/lang/Float";
    public static final String PACK_TYPE_DOUBLE = "java/lang/Double";
    public static final String PACK_TYPE_BOOLEAN = "java/lang/Boolean";

    /**
     * 动态类加载器
     */
    public final TransferASMClassLoader asmClassLoader;

    /**
     * 给动态类加载器{@link AsmTransferListenerGenerator#asmClassLoader} 赋值
     *
     * @param parentClassLoader 代理入口类的ClassLoader
     */
    public AsmTransferListenerGenerator(ClassLoader parentClassLoader) {
        // An existing TransferASMClassLoader is reused as is, so classes generated here are
        // defined in that same loader; any other loader becomes the parent of a fresh
        // TransferASMClassLoader.
        this.asmClassLoader = (parentClassLoader instanceof TransferASMClassLoader)
            ? (TransferASMClassLoader) parentClassLoader
            : new TransferASMClassLoader(parentClassLoader);
    }

    /**
     * 采用asm框架生成继承AbstractTransferListener的动态类字节码，并且装载到JVM<br>
     * 生成类的execute方法从容器中获取method所属类的对象，并以args中的参数调用method
     *
     * @param method 被调用的业务方法
     * @param generateClassName 生成类的类名
     * @return 返回生成的字节码对应的Class文件对象
     */
    public Class<?> generateBussinesssClass(Method method, String generateClassName) {
        // The three names below must all denote one class. For generateClassName "Foo" they are
        // "com/ralvalor/transfer/asm/Foo", "Lcom/ralvalor/transfer/asm/Foo;" and
        // "com.ralvalor.transfer.asm.Foo". The class loader rejects bytes whose internal name differs
        // from the name passed to defineClassPublic.
        String parentClassPath = Type.getInternalName(method.getDeclaringClass());
        // The descriptor form feeds the LDC class constant that execute passes to preloadBean and
        // the type of the debug local "var".
        String parentClassDesc = Type.getDescriptor(method.getDeclaringClass());
        String methodName = method.getName();
        String generateClassOwner = GENERATE_CLASS_PACKAGE + generateClassName;
        String generateClassDesc = "L" + GENERATE_CLASS_PACKAGE + generateClassName + ";";
        String defineClassPath = DEFINE_CLASS_PACKAGE + generateClassName;
        // The parameter list drives both the conversion loop in execute and the max stack value
        // given to visitMaxs there.
        Class<?>[] parameterTypes = method.getParameterTypes();

        // These prints go to standard output on every generation and show the names the bytecode
        // is built from.
        System.out.println("parentClassPath:" + parentClassPath);
        System.out.println("parentClassDesc:" + parentClassDesc);
        System.out.println("methodName:" + methodName);
        System.out.println("generateClassOwner:" + generateClassOwner);
        System.out.println("generateClassDesc:" + generateClassDesc);
        System.out.println("methodDesc:" + Type.getMethodDescriptor(method));

        // 不自动计算框架及最大堆栈数、最大本地变量数，需在各方法中通过visitMaxs指定
        final ClassWriter classWriter = new ClassWriter(0);
        // visit(版本（V1.8）, 修饰符, 类名, 泛型, 父类外部路径, 实现的接口外部路径[使用逗号分隔])
        classWriter.visit(V1_8, ACC_PUBLIC + ACC_SUPER, generateClassOwner, null, "com/ralvalor/transfer/AbstractTransferListener", null);
        // The source name and the fixed visitLineNumber values give stack traces through the
        // generated class a file name and a line for each step.
        classWriter.visitSource(generateClassName + ".java", null);
        //方法构建
        MethodVisitor methodVisitor = null;
        {
            /*
               // access flags 0x1
                public <init>()V
             */
            methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
            // The constructor only calls the no-argument constructor of AbstractTransferListener,
            // which the JVM requires before the new object is used, so that superclass must offer
            // such a constructor.
            methodVisitor.visitCode();
            /*
                L0
                 LINENUMBER 18 L0
                 ALOAD 0
                 INVOKESPECIAL com/ralvalor/transfer/AbstractTransferListener.<init> ()V
             */
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(18, l0);

            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitMethodInsn(INVOKESPECIAL, "com/ralvalor/transfer/AbstractTransferListener", "<init>", "()V", false);

            methodVisitor.visitInsn(RETURN);
            Label l1 = new Label();
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, l0, l1, 0);
            //must set,correct MAXSTACK,MAXLOCALS，
            //however the parameter no longer work if ClassWriter init set the COMPUTE_FRAMES.
            methodVisitor.visitMaxs(1, 1);
            methodVisitor.visitEnd();
        }
        {
            // Returns EXE_SUCCESS whenever nothing throws; any exception from parsing, preloading
            // or execute propagates to the caller unchanged.
            methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "executeTransferRequest", "(Ljava/lang/String;)Lcom/ralvalor/transfer/constant/ExecuteTransferRequestStatus;", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(22, l0);
            //加载第一个参数
            methodVisitor.visitVarInsn(ALOAD, 1);
            //压入Class对象
            methodVisitor.visitLdcInsn(Type.getType("Lcom/ralvalor/transfer/entity/MessageBody;"));
            //调用parseObject方法，执行()Ljava/lang/Object;方法
            methodVisitor.visitMethodInsn(INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "parseObject", "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;", false);
            //强制类型转换
            methodVisitor.visitTypeInsn(CHECKCAST, "com/ralvalor/transfer/entity/MessageBody");
            //保存到局部变量
            methodVisitor.visitVarInsn(ASTORE, 2);
            Label l11 = new Label();
            methodVisitor.visitLabel(l11);
            methodVisitor.visitLineNumber(23, l11);
            /**
             * 预加载服务
             */
            methodVisitor.visitVarInsn(ALOAD, 0);
            // The generated class declares no fields, so this GETFIELD resolves to preloadService
            // inherited through AbstractTransferListener.
            methodVisitor.visitFieldInsn(GETFIELD, generateClassOwner, "preloadService", "Lcom/ralvalor/transfer/PreloadService;");
            methodVisitor.visitVarInsn(ALOAD, 2);
            // The RedisInfo carried in the message body is handed to preloadCache before the
            // business call below.
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getRedisInfo", "()Lcom/ralvalor/transfer/entity/RedisInfo;", false);
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/ralvalor/transfer/PreloadService", "preloadCache", "(Lcom/ralvalor/transfer/entity/RedisInfo;)V", true);
            /**
             * 执行业务逻辑
             */
            Label l2 = new Label();
            methodVisitor.visitLabel(l2);
            methodVisitor.visitLineNumber(24, l2);
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitVarInsn(ALOAD, 2);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;", false);
            // The call goes through the class's own execute, so argument conversion and bean
            // lookup stay in one place; its Object result is then popped because this method
            // reports only a status.
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, generateClassOwner, "execute", "([Ljava/lang/Object;)Ljava/lang/Object;", false);
            methodVisitor.visitInsn(POP);
            /**
             * 返回成功
             */
            Label l3 = new Label();
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLineNumber(25, l3);
            // The status constant is loaded from the enum by GETSTATIC and returned as the
            // method's only result.
            methodVisitor.visitFieldInsn(GETSTATIC, "com/ralvalor/transfer/constant/ExecuteTransferRequestStatus", "EXE_SUCCESS", "Lcom/ralvalor/transfer/constant/ExecuteTransferRequestStatus;");
            methodVisitor.visitInsn(ARETURN);
            Label l4 = new Label();
            methodVisitor.visitLabel(l4);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, l0, l4, 0);
            methodVisitor.visitLocalVariable("data", "Ljava/lang/String;", null, l0, l4, 1);
            methodVisitor.visitLocalVariable("messageBody", "Lcom/ralvalor/transfer/entity/MessageBody;", null, l11, l4, 2);
            // The stack peaks at two entries, such as the string plus the class constant or this
            // plus the args array; the locals are this, data and messageBody.
            methodVisitor.visitMaxs(2, 3);
            methodVisitor.visitEnd();
        }
        {
            // Stores the business method's result in the TransferData argument and returns true;
            // the message body is parsed from TransferMessage.getData().
            methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "executeLocalTransaction", "(Lcom/ralvalor/transfer/entity/TransferMessage;Lcom/ralvalor/transfer/entity/TransferData;)Z", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(30, l0);
            //获取第一个参数data值
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferMessage", "getData", "()Ljava/lang/String;", false);
            //保存到局部变量
            methodVisitor.visitVarInsn(ASTORE, 3);
            Label l12 = new Label();
            methodVisitor.visitLabel(l12);
            methodVisitor.visitLineNumber(31, l12);
            methodVisitor.visitVarInsn(ALOAD, 3);
            //压入Class对象
            methodVisitor.visitLdcInsn(Type.getType("Lcom/ralvalor/transfer/entity/MessageBody;"));
            //调用parseObject方法，执行()Ljava/lang/Object;方法
            methodVisitor.visitMethodInsn(INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "parseObject", "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;", false);
            //强制类型转换
            methodVisitor.visitTypeInsn(CHECKCAST, "com/ralvalor/transfer/entity/MessageBody");
            //保存到局部变量
            methodVisitor.visitVarInsn(ASTORE, 4);
            Label l21 = new Label();
            methodVisitor.visitLabel(l21);
            methodVisitor.visitLineNumber(32, l21);
            // result is pushed first so that it sits under the value execute returns; setData then
            // consumes both, which is why this load must come before this and the args.
            methodVisitor.visitVarInsn(ALOAD, 2);
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitVarInsn(ALOAD, 4);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;", false);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, generateClassOwner, "execute", "([Ljava/lang/Object;)Ljava/lang/Object;", false);
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferData", "setData", "(Ljava/lang/Object;)V", false);
            Label l31 = new Label();
            methodVisitor.visitLabel(l31);
            methodVisitor.visitLineNumber(33, l31);
            // ICONST_1 is the int form of true for the boolean return type Z.
            methodVisitor.visitInsn(ICONST_1);
            methodVisitor.visitInsn(IRETURN);
            Label l41 = new Label();
            methodVisitor.visitLabel(l41);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, l0, l41, 0);
            methodVisitor.visitLocalVariable("transferMessage", "Lcom/ralvalor/transfer/entity/TransferMessage;", null, l0, l41, 1);
            methodVisitor.visitLocalVariable("result", "Lcom/ralvalor/transfer/entity/TransferData;", null, l0, l41, 2);
            methodVisitor.visitLocalVariable("data", "Ljava/lang/String;", null, l12, l41, 3);
            methodVisitor.visitLocalVariable("messageBody", "Lcom/ralvalor/transfer/entity/MessageBody;", null, l21, l41, 4);
            // Peak stack is three entries (result, this, args), and five locals cover this, the
            // two parameters, data and messageBody.
            methodVisitor.visitMaxs(3, 5);
            methodVisitor.visitEnd();
        }
        {
            // Returns true on every call and does not read the message.
            methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "checkLocalTransaction", "(Lcom/ralvalor/transfer/entity/TransferMessage;)Z", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(38, l0);
            methodVisitor.visitInsn(ICONST_1);
            methodVisitor.visitInsn(IRETURN);
            Label l1 = new Label();
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, l0, l1, 0);
            methodVisitor.visitLocalVariable("transferMessage", "Lcom/ralvalor/transfer/entity/TransferMessage;", null, l0, l1, 1);
            // One stack slot holds the constant; two locals hold this and transferMessage.
            methodVisitor.visitMaxs(1, 2);
            methodVisitor.visitEnd();
        }
        {
            // The business bean is looked up from preloadService by the declaring class's Class
            // object, cast to that class and kept in slot 2.
            methodVisitor = classWriter.visitMethod(ACC_PUBLIC, "execute", "([Ljava/lang/Object;)Ljava/lang/Object;", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(44, l0);
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitFieldInsn(GETFIELD, generateClassOwner, "preloadService", "Lcom/ralvalor/transfer/PreloadService;");
            // LDC of a class constant is accepted because the class file version is 1.8.
            methodVisitor.visitLdcInsn(Type.getType(parentClassDesc));
            methodVisitor.visitMethodInsn(INVOKEINTERFACE, "com/ralvalor/transfer/PreloadService", "preloadBean", "(Ljava/lang/Class;)Ljava/lang/Object;",true);
            methodVisitor.visitTypeInsn(CHECKCAST, parentClassPath);
            methodVisitor.visitVarInsn(ASTORE, 2);
            Label l12 = new Label();
            methodVisitor.visitLabel(l12);
            methodVisitor.visitLineNumber(45, l12);
            // The bean is pushed first as the receiver of the INVOKEVIRTUAL below, and then each
            // converted argument is pushed on top in declaration order.
            methodVisitor.visitVarInsn(ALOAD, 2);
            /**
             * 此处可能需要对参数进行转发处理
             * 例如： args[2] == (Integer)args[2]
             *
             */
            for (int i = 0; i < parameterTypes.length; i++) {
                /**
                 * 从args数组中取出第i个参数，取出的值为Object类型
                 */
                pushArg(methodVisitor, i);
                /**
                 * 转发参数类型， Object 转 parameterTypes[i]
                 *  int=>Integer
                 *  long=>Long
                 *  boolean=>Boolean
                 *  short=>Short
                 *  float=>Float
                 *  double=>Double
                 *  byte=>Byte
                 *  char=>Character
                 *  String=>直接使用参数类型
                 *  others=>JSON.toJavaObject((JSON)args[i]，paramClass)
                 */
                String paramType = Type.getInternalName(parameterTypes[i]);
                // Each branch leaves on the stack exactly the value type the method descriptor
                // expects for this position, a primitive or a wrapper, before the next element is
                // loaded.
                Class<?> clazz = parameterTypes[i];
                // Boxed and primitive parameter types take the same path. A numeric element may be
                // any Number, as fastjson reads 40 as Integer and 1.5 as BigDecimal; a boolean one
                // must be a Boolean, or the CHECKCAST throws ClassCastException. A null element
                // throws NullPointerException.
                if(clazz.equals(Integer.class) || clazz.equals(int.class)){
                    // intValue narrows the way Java does, so a Long element above the int range
                    // wraps and a BigDecimal 1.5 becomes 1.
                    paramType = Type.getInternalName(Number.class);
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, paramType, "intValue", "()I", false);
                }else if(clazz.equals(Long.class)|| clazz.equals(long.class)){
                    paramType = Type.getInternalName(Number.class);
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, paramType, "longValue", "()J", false);
                }else if(clazz.equals(Boolean.class) || clazz.equals(boolean.class)){
                    paramType = Type.getInternalName(Boolean.class);
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, paramType, "booleanValue", "()Z", false);
                }else if(clazz.equals(Short.class) || clazz.equals(short.class)){
                    paramType = Type.getInternalName(Number.class);
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, paramType, "shortValue", "()S", false);
                }else if(clazz.equals(Float.class) || clazz.equals(float.class)){
                    paramType = Type.getInternalName(Number.class);
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, paramType, "floatValue", "()F", false);
                }else if(clazz.equals(Double.class)|| clazz.equals(double.class)){
                    paramType = Type.getInternalName(Number.class);
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, paramType, "doubleValue","()D", false);
                }else if(clazz.equals(Byte.class) || clazz.equals(byte.class)){
                    paramType = Type.getInternalName(Number.class);
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, paramType, "byteValue", "()B",false);
                }else if(clazz.equals(Character.class)|| clazz.equals(char.class)){
                    // JSON has no char, so the first character of the element's text is taken.
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;", false);
                    methodVisitor.visitInsn(ICONST_0);
                    methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "charAt", "(I)C", false);
                }else if(clazz.equals(String.class)){
                    // Only a String element passes; a number element, for example, makes this
                    // CHECKCAST throw ClassCastException.
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                }else{
                    // The element must be a fastjson JSON value, such as the JSONObject or
                    // JSONArray fastjson gives for nested JSON, and toJavaObject maps it onto the
                    // declared class; anything else fails the first CHECKCAST.
                    methodVisitor.visitTypeInsn(CHECKCAST, "com/alibaba/fastjson/JSON");
                    // 压入Class对象
                    methodVisitor.visitLdcInsn(Type.getType(Type.getDescriptor(parameterTypes[i])));
                    // 调用toJavaObject方法，执行()Ljava/lang/Object;方法
                    methodVisitor.visitMethodInsn(INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "toJavaObject",
                            "(Lcom/alibaba/fastjson/JSON;Ljava/lang/Class;)Ljava/lang/Object;", false);
                    // 强制类型转换
                    methodVisitor.visitTypeInsn(CHECKCAST, paramType);
                }
                // isPrimitiveWrapper is false for int.class, so primitive parameters stay unboxed;
                // for an Integer parameter a Long 5 goes through Number.intValue and
                // Integer.valueOf and arrives as Integer 5.
                if (ClassUtils.isPrimitiveWrapper(clazz)) {
                    // the method descriptor expects the wrapper object, so the value is boxed again
                    box(methodVisitor, ClassUtils.wrapperToPrimitive(clazz));
                }
                // Printed once per parameter while the bytecode is built, not when the generated
                // method runs.
                System.out.println("parameterType"+i+":"+Type.getInternalName(parameterTypes[i]));
            }
            // INVOKEVIRTUAL with isInterface false means the target must be a non-static method of
            // a class, and the descriptor is taken from the reflected method so overloads resolve
            // exactly.
            methodVisitor.visitMethodInsn(INVOKEVIRTUAL, parentClassPath, methodName, Type.getMethodDescriptor(method), false);
            // A void call leaves nothing on the stack, so null is pushed to satisfy the Object
            // return of execute.
            if(method.getReturnType().equals(void.class)){
                Label l2 = new Label();
                methodVisitor.visitLabel(l2);
                methodVisitor.visitLineNumber(46, l2);
                methodVisitor.visitInsn(ACONST_NULL);
            } else if (method.getReturnType().isPrimitive()) {
                // A primitive result is boxed with its wrapper's valueOf, so a long return becomes
                // Long.valueOf(J); reference results are returned unchanged.
                box(methodVisitor, method.getReturnType());
            }
            // ARETURN returns whatever reference is now on top: null, the boxed value or the
            // method's own object result.
            methodVisitor.visitInsn(ARETURN);
            Label l3 = new Label();
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, l0, l3, 0);
            methodVisitor.visitLocalVariable("args", "[Ljava/lang/Object;", null, l0, l3, 1);
            methodVisitor.visitLocalVariable("var", parentClassDesc, null, l12, l3, 2);
            // The stack holds the bean, at most two slots per argument, and args with an index
            // while an element is loaded.
            methodVisitor.visitMaxs(3 + 2 * parameterTypes.length, 3);
            methodVisitor.visitEnd();
        }
        classWriter.visitEnd();
        // With ClassWriter(0) no stack map frames are computed; each method here is straight-line
        // code with no branch, so none are needed, and adding a branch would require frames.
        byte[] bytes = classWriter.toByteArray(); // 这是生成的字节码
        // 输出到classpath根目录，便于后期分析
        outputClazz(bytes, generateClassName);
        // 将刚才产生的字节码，使用自定义的类加载器装载到JVM中，
        // 返回即可作为正常类一样使用吧
        return asmClassLoader.defineClassPublic(defineClassPath, bytes, 0, bytes.length);
    }

    /**
     * @param generateType specifies the type of code generated
     * @see GenerateCodeTypeEnum
     */
    public Class<?> generateBussinesssClass(Method method,String generateClassName,GenerateCodeTypeEnum generateType){

        /* init some common var */

        String parentClassPath = Type.getInternalName(method.getDeclaringClass());
        // Used, as in the first overload, for the class constant passed to preloadBean and for the
        // debug local "var".
        String parentClassDesc = Type.getDescriptor(method.getDeclaringClass());
        String methodName = method.getName();

        // For example, generateClassName "Foo" gives the internal name "com/ralvalor/transfer/asm/Foo"
        // and the descriptor "Lcom/ralvalor/transfer/asm/Foo;", and defineClassPath becomes
        // "com.ralvalor.transfer.asm.Foo". The name in the bytecode and the name given to
        // defineClassPublic must denote the same class.
        String generateClassOwner = GENERATE_CLASS_PACKAGE+generateClassName;
        String generateClassDesc  = "L"+generateClassOwner+";";

        String defineClassPath = DEFINE_CLASS_PACKAGE + generateClassName;

        // The parameter classes decide which conversion branch each array element goes through in
        // execute.
        Class<?>[] parameterTypes = method.getParameterTypes();


        // These prints run on every generation, as in the first overload.
        System.out.println("parentClassPath:"   + parentClassPath);
        System.out.println("parentClassDesc:"   + parentClassDesc);
        System.out.println("methodName:"        + methodName);
        System.out.println("generateClassOwner:"+ generateClassOwner);
        System.out.println("generateClassDesc:" + generateClassDesc);
        System.out.println("methodDesc:" + Type.getMethodDescriptor(method));

        /* common init over */
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_FRAMES);

        // COMPUTE_FRAMES also makes the ClassWriter compute max stack and max locals, so the
        // visitMaxs values in this overload are not relied on.
        classWriter.visit(Opcodes.V1_8,
                Opcodes.ACC_PUBLIC + Opcodes.ACC_SUPER,
                generateClassOwner,
                null,
                "com/ralvalor/transfer/AbstractTransferListener",
                null);

        classWriter.visitSource(generateClassName+".java", null);

        {
            /** init method start */
            MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            // This overload emits no visitLineNumber calls, so stack traces through this class
            // show no line numbers.
            methodVisitor.visitCode();
            Label label0 = new Label();
            methodVisitor.visitLabel(label0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "com/ralvalor/transfer/AbstractTransferListener", "<init>", "()V",false);
            methodVisitor.visitInsn(Opcodes.RETURN);
            Label label1 = new Label();
            methodVisitor.visitLabel(label1);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, label0, label1, 0);
            methodVisitor.visitMaxs(1, 1);//recomputed by the ClassWriter
            methodVisitor.visitEnd();
            /** init method end */
        }


        {

            /** executeTransferRequest method ========================== start */
            MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC,
                    "executeTransferRequest",
                    "(Ljava/lang/String;)Lcom/ralvalor/transfer/constant/ExecuteTransferRequestStatus;",
                    null,
                    null);
            methodVisitor.visitCode();

            // In join-point mode, Transfer.getInstance().setReqTransfer() runs first, before the
            // string is parsed.
            if(generateType == GenerateCodeTypeEnum.GENERATE_CODE_TYPE_USEPJP){

                Label label0 = new Label();
                methodVisitor.visitLabel(label0);
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/ralvalor/transfer/Transfer", "getInstance", "()Lcom/ralvalor/transfer/Transfer;",false);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/Transfer", "setReqTransfer", "()V",false);
            }

            // The parse and preload steps match the first overload; they run in both modes.
            Label label01 = new Label();
            methodVisitor.visitLabel(label01);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
            methodVisitor.visitLdcInsn(Type.getType("Lcom/ralvalor/transfer/entity/MessageBody;"));
            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "parseObject", "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;",false);
            methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, "com/ralvalor/transfer/entity/MessageBody");
            methodVisitor.visitVarInsn(Opcodes.ASTORE, 2);


            Label label11 = new Label();
            methodVisitor.visitLabel(label11);
            //preload
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, generateClassOwner, "preloadService", "Lcom/ralvalor/transfer/PreloadService;");
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getRedisInfo", "()Lcom/ralvalor/transfer/entity/RedisInfo;", false);
            methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, "com/ralvalor/transfer/PreloadService", "preloadCache", "(Lcom/ralvalor/transfer/entity/RedisInfo;)V", true);
            Label label2 = new Label();
            methodVisitor.visitLabel(label2);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;", false);

            // The result of execute is discarded by POP, since only the status is returned.
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, generateClassOwner, "execute", "([Ljava/lang/Object;)Ljava/lang/Object;",false);
            methodVisitor.visitInsn(Opcodes.POP);
            Label label3 = new Label();
            methodVisitor.visitLabel(label3);
            methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, "com/ralvalor/transfer/constant/ExecuteTransferRequestStatus", "EXE_SUCCESS", "Lcom/ralvalor/transfer/constant/ExecuteTransferRequestStatus;");
            methodVisitor.visitInsn(Opcodes.ARETURN);
            Label label4 = new Label();
            methodVisitor.visitLabel(label4);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, label01, label4, 0);
            methodVisitor.visitLocalVariable("data", "Ljava/lang/String;", null, label01, label4, 1);
            methodVisitor.visitLocalVariable("messageBody", "Lcom/ralvalor/transfer/entity/MessageBody;", null, label11, label4, 2);
            // The stack holds at most two entries at once; three locals cover this, data and
            // messageBody.
            methodVisitor.visitMaxs(2, 3);
            methodVisitor.visitEnd();
            /** executeTransferRequest method ==========================end */
        }



        {

            /** executeLocalTransaction ============================ start*/
            MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC,
                    "executeLocalTransaction",
                    "(Lcom/ralvalor/transfer/entity/TransferMessage;Lcom/ralvalor/transfer/entity/TransferData;)Z",
                    null,
                    null);
            methodVisitor.visitCode();

            // In normal mode the business method runs through the class's execute; in join-point
            // mode it runs through the aspect's ProceedingJoinPoint instead.
            if(generateType == GenerateCodeTypeEnum.GENERATE_CODE_TYPE_NORMAL){
                Label label02 = new Label();
                methodVisitor.visitLabel(label02);
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferMessage", "getData", "()Ljava/lang/String;", false);
                methodVisitor.visitVarInsn(Opcodes.ASTORE, 3);
                Label label12 = new Label();
                methodVisitor.visitLabel(label12);

                methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
                methodVisitor.visitLdcInsn(Type.getType("Lcom/ralvalor/transfer/entity/MessageBody;"));
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "parseObject", "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;", false);
                methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, "com/ralvalor/transfer/entity/MessageBody");
                methodVisitor.visitVarInsn(Opcodes.ASTORE, 4);
                Label label21 = new Label();
                methodVisitor.visitLabel(label21);
                // result goes under this and the args so that setData receives the value execute
                // returns, in the same order as the first overload.
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 4);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;",false);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, generateClassOwner, "execute", "([Ljava/lang/Object;)Ljava/lang/Object;",false);

                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferData", "setData", "(Ljava/lang/Object;)V",false);
                Label label31 = new Label();
                methodVisitor.visitLabel(label31);
                methodVisitor.visitInsn(Opcodes.ICONST_1);
                methodVisitor.visitInsn(Opcodes.IRETURN);
                Label label41 = new Label();
                methodVisitor.visitLabel(label41);
                methodVisitor.visitLocalVariable("this", generateClassDesc, null, label02, label41, 0);
                methodVisitor.visitLocalVariable("transferMessage", "Lcom/ralvalor/transfer/entity/TransferMessage;", null, label02, label41, 1);
                methodVisitor.visitLocalVariable("result", "Lcom/ralvalor/transfer/entity/TransferData;", null, label02, label41, 2);
                methodVisitor.visitLocalVariable("data", "Ljava/lang/String;", null, label12, label41, 3);
                methodVisitor
                        .visitLocalVariable("messageBody", "Lcom/ralvalor/transfer/entity/MessageBody;", null, label21, label41, 4);

            }else if(generateType == GenerateCodeTypeEnum.GENERATE_CODE_TYPE_USEPJP){
                // Here the parsed body goes straight to slot 3 without keeping the raw string, so
                // slot numbering differs from the normal branch.
                Label label02 = new Label();
                methodVisitor.visitLabel(label02);
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferMessage", "getData", "()Ljava/lang/String;", false);
                methodVisitor.visitLdcInsn(Type.getType("Lcom/ralvalor/transfer/entity/MessageBody;"));
                methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "parseObject", "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;", false);
                methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, "com/ralvalor/transfer/entity/MessageBody");
                methodVisitor.visitVarInsn(Opcodes.ASTORE, 3);
                Label label12 = new Label();
                methodVisitor.visitLabel(label12);
                // result is loaded twice: the lower copy is the receiver for setData, the upper
                // one supplies getJoinPoint.
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferData", "getJoinPoint", "()Lorg/aspectj/lang/ProceedingJoinPoint;",false);
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;",false);
                // proceed receives the args from the message, replacing the join point's original
                // arguments, and its Object result is stored with setData.
                methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/aspectj/lang/ProceedingJoinPoint", "proceed", "([Ljava/lang/Object;)Ljava/lang/Object;",true);
                methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferData", "setData", "(Ljava/lang/Object;)V",false);
                Label label21 = new Label();
                methodVisitor.visitLabel(label21);
                methodVisitor.visitInsn(Opcodes.ICONST_1);
                methodVisitor.visitInsn(Opcodes.IRETURN);
                Label label31 = new Label();
                methodVisitor.visitLabel(label31);
                methodVisitor.visitLocalVariable("this", generateClassDesc, null, label02, label31, 0);
                methodVisitor.visitLocalVariable("transferMessage", "Lcom/ralvalor/transfer/entity/TransferMessage;", null, label02, label31, 1);
                methodVisitor.visitLocalVariable("result", "Lcom/ralvalor/transfer/entity/TransferData;", null, label02, label31, 2);
                // Debug entries only; they name the slots the branch above uses.
                methodVisitor.visitLocalVariable("messageBody", "Lcom/ralvalor/transfer/entity/MessageBody;", null, label12,label31, 3);
            }



            // visitMaxs comes after both branches, so one call closes whichever body was written.
            methodVisitor.visitMaxs(3, 5);
            methodVisitor.visitEnd();
            /** executeLocalTransaction ============================ end*/
        }


        {
            /** checkLocalTransaction ============================ start*/

            MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC,
                    "checkLocalTransaction",
                    "(Lcom/ralvalor/transfer/entity/TransferMessage;)Z",
                    null,
                    null);
            // Returns true on every call without reading the message, as in the first overload.
            methodVisitor.visitCode();
            Label label02 = new Label();
            methodVisitor.visitLabel(label02);
            methodVisitor.visitInsn(Opcodes.ICONST_1);
            methodVisitor.visitInsn(Opcodes.IRETURN);
            Label label12 = new Label();
            methodVisitor.visitLabel(label12);
            methodVisitor.visitLocalVariable("this", generateClassDesc, null, label02, label12, 0);
            methodVisitor.visitLocalVariable("transferMessage", "Lcom/ralvalor/transfer/entity/TransferMessage;", null, label02, label12, 1);
            methodVisitor.visitMaxs(1, 2);
            methodVisitor.visitEnd();
            /** checkLocalTransaction ============================ end*/
        }


        {
            // Same structure as the first overload's execute, but each numeric or boolean element
            // is rebuilt from its text through a wrapper constructor instead of a cast.
            MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "execute","([Ljava/lang/Object;)Ljava/lang/Object;", null, null);
            methodVisitor.visitCode();

            Label begin = new Label();
            methodVisitor.visitLabel(begin);

            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, generateClassOwner, "preloadService", "Lcom/ralvalor/transfer/PreloadService;");
            methodVisitor.visitLdcInsn(Type.getType(parentClassDesc));
            methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, "com/ralvalor/transfer/PreloadService", "preloadBean", "(Ljava/lang/Class;)Ljava/lang/Object;", true);
            methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, parentClassPath);
            // Slots 0 and 1 hold this and args, so the bean takes slot 2, and the debug entry
            // below reuses the index.
            int preloadBeanLocalVarIndex = 2;
            methodVisitor.visitVarInsn(Opcodes.ASTORE, preloadBeanLocalVarIndex);

            Label preloadLabel = new Label();
            methodVisitor.visitLabel(preloadLabel);
            methodVisitor.visitVarInsn(Opcodes.ALOAD, preloadBeanLocalVarIndex);

            // Branches are chosen by comparing the parameter's internal name with the TYPE_ and
            // PACK_TYPE_ constants, so primitives and wrappers take different paths.
            for (int i = 0; i < parameterTypes.length; i++) {

                String paramName = Type.getInternalName(parameterTypes[i]);
                // For int the element's text is parsed by new Integer(String) and unboxed: an
                // Integer 40 gives "40" and then 40, while a BigDecimal 1.5 gives "1.5" and
                // Integer's parser throws NumberFormatException.
                if(TYPE_INT.equals(paramName)){

                    paramName = Type.getInternalName(Integer.class);

                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    // pushArg runs after NEW and DUP, so the two uninitialised references wait
                    // under the argument until the constructor consumes one of them.
                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                    // intValue unboxes the new Integer, leaving the int the descriptor expects.
                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "intValue",
                            "()I", false);

                }else if(TYPE_LONG.equals(paramName)){

                    // Same pattern for long, which then takes two stack slots once unboxed.
                    paramName = Type.getInternalName(Long.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "longValue",
                            "()J", false);

                }else if(TYPE_BYTE.equals(paramName)){

                    // Byte's parser rejects text outside -128 to 127, so an element of 200 throws
                    // NumberFormatException.
                    paramName = Type.getInternalName(Byte.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "byteValue",
                            "()B", false);

                }else if(TYPE_CHAR.equals(paramName)){

                    // Character has no String constructor, so take the first char of the text
                    pushArg(methodVisitor, i);

                    // An element whose text is empty makes charAt(0) throw
                    // StringIndexOutOfBoundsException, and a null element makes toString throw
                    // NullPointerException.
                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitInsn(Opcodes.ICONST_0);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "charAt",
                            "(I)C", false);

                }else if(TYPE_BOOLEAN.equals(paramName)){


                    // Boolean's String constructor gives true only for "true" in any case, so any
                    // other text, such as "1", becomes false.
                    paramName = Type.getInternalName(Boolean.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "booleanValue",
                            "()Z", false);

                }else if(TYPE_SHORT.equals(paramName)){

                    // Same text-parsing pattern, ending with shortValue.
                    paramName = Type.getInternalName(Short.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "shortValue",
                            "()S", false);

                }else if(TYPE_FLOAT.equals(paramName)){

                    // Float's parser accepts decimal text such as "1.5", so decimal elements work
                    // here.
                    paramName = Type.getInternalName(Float.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "floatValue",
                            "()F", false);
                }else if(TYPE_DOUBLE.equals(paramName)){

                    // Same pattern for double, which takes two stack slots once unboxed.
                    paramName = Type.getInternalName(Double.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "doubleValue",
                            "()D", false);
                }else if(PACK_TYPE_INT.equals(paramName)){
                    // The wrapper parameter takes the new Integer object itself, so no intValue
                    // follows, unlike the primitive branch above.
                    paramName = Type.getInternalName(Integer.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                }else if(PACK_TYPE_LONG.equals(paramName)){
                    paramName = Type.getInternalName(Long.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);
                }else if(PACK_TYPE_BYTE.equals(paramName)){
                    paramName = Type.getInternalName(Byte.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);
                }else if(PACK_TYPE_CHAR.equals(paramName)){
                    // Character.valueOf boxes the char taken from the text, since the descriptor
                    // expects a Character.
                    paramName = Type.getInternalName(Character.class);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitInsn(Opcodes.ICONST_0);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "charAt",
                            "(I)C", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, paramName, "valueOf",
                            "(C)Ljava/lang/Character;", false);
                }else if(PACK_TYPE_BOOLEAN.equals(paramName)){
                    // The new Boolean is passed as is, with the same text rule as the primitive
                    // branch.
                    paramName = Type.getInternalName(Boolean.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                }else if(PACK_TYPE_SHORT.equals(paramName)){
                    paramName = Type.getInternalName(Short.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);


                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);


                }else if(PACK_TYPE_FLOAT.equals(paramName)){
                    paramName = Type.getInternalName(Float.class);
                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);


                }else if(PACK_TYPE_DOUBLE.equals(paramName)){

                    paramName = Type.getInternalName(Double.class);

                    methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
                    methodVisitor.visitInsn(Opcodes.DUP);

                    pushArg(methodVisitor, i);

                    methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString",
                            "()Ljava/lang/String;", false);
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>",
                            "(Ljava/lang/String;)V", false);

                }else if(TYPE_STRING.equals(paramName)){

                    // Only a String element passes this cast; any other type throws
                    // ClassCastException.
                    pushArg(methodVisitor, i);
                    methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, paramName);

                }else{

                    // The element must be a fastjson JSON value; toJavaObject binds it to the
                    // parameter class, and the last cast gives the exact descriptor type.
                    pushArg(methodVisitor, i);
                    methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, "com/alibaba/fastjson/JSON");

                    methodVisitor.visitLdcInsn(Type.getType(Type.getDescriptor(parameterTypes[i])));
                    methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "toJavaObject", "(Lcom/alibaba/fastjson/JSON;Ljava/lang/Class;)Ljava/lang/Object;",false);
                    methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, paramName);

                }

                // Printed once per parameter at generation time.
                System.out.println("parameterType" + i + ":" + Type.getInternalName(parameterTypes[i]));

            }

            // The call shape matches the first overload: bean receiver, converted arguments, the
            // reflected method's own descriptor.
            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, parentClassPath, methodName, Type.getMethodDescriptor(method), false);

            // a void method returns null
            if (method.getReturnType().equals(void.class)) {
                Label l3 = new Label();
                methodVisitor.visitLabel(l3);
                methodVisitor.visitInsn(Opcodes.ACONST_NULL);
            } else if (method.getReturnType().isPrimitive()) {
                // Primitive results are boxed with valueOf, so a boolean result becomes
                // Boolean.valueOf(Z).
                box(methodVisitor, method.getReturnType());
            }
            methodVisitor.visitInsn(Opcodes.ARETURN);

            Label end = new Label();
            methodVisitor.visitLabel(end);

            methodVisitor.visitLocalVariable("this", generateClassDesc, null, begin, end, 0);
            methodVisitor.visitLocalVariable("args", "[Ljava/lang/Object;", null, begin, end, 1);
            methodVisitor.visitLocalVariable("var", parentClassDesc, null, preloadLabel, end, preloadBeanLocalVarIndex);
            // The values are recomputed by the ClassWriter; three locals are this, args and the
            // bean.
            methodVisitor.visitMaxs(2+parameterTypes.length, 3);
            methodVisitor.visitEnd();
        }
        classWriter.visitEnd();
        // Unlike the first overload, these bytes are not written to disk before the class is
        // defined.
        byte[] code = classWriter.toByteArray();
        LoggerUtil.debug("class generated,name:{}",generateClassName);

        return asmClassLoader.defineClassPublic(defineClassPath, code, 0, code.length);
    }

    /**
     * Leaves args[index] on the stack as an Object; it assumes slot 1 holds the args array, which
     * holds in both execute methods.
     */
    private void pushArg(MethodVisitor methodVisitor,int index) {

        // push args[index]
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
        // BIPUSH carries a signed byte operand, so this form encodes indices 6 through 127.
        if(index > 5){
            methodVisitor.visitIntInsn(Opcodes.BIPUSH, index);
        }else{
            // ICONST_0 to ICONST_5 are consecutive opcodes, so adding the index selects the
            // constant: index 2 gives ICONST_2, while index 7 takes the BIPUSH branch.
            methodVisitor.visitInsn(Opcodes.ICONST_0 + index);
        }
        // AALOAD pops the array and the index and pushes the element, throwing
        // ArrayIndexOutOfBoundsException when args has fewer entries than the method's parameters.
        methodVisitor.visitInsn(Opcodes.AALOAD);

    }

    /**
     * Boxes the primitive value on top of the stack with its wrapper's valueOf.
     */
    private static void box(MethodVisitor methodVisitor, Class<?> primitiveType) {
        // For int.class the wrapper is "java/lang/Integer" and the descriptor
        // "(I)Ljava/lang/Integer;", so the call consumes the primitive on top of the stack and
        // pushes its boxed form.
        String wrapper = Type.getInternalName(ClassUtils.primitiveToWrapper(primitiveType));
        methodVisitor.visitMethodInsn(INVOKESTATIC, wrapper, "valueOf",
                "(" + Type.getDescriptor(primitiveType) + ")L" + wrapper + ";", false);
    }

    /**
     * Writes the generated bytes as className.class in the directory that the resource lookup of
     * "/" resolves to; any exception while locating or writing is printed and swallowed, so class
     * definition goes on.
     */
    private static void outputClazz(byte[] bytes, String className) {
        FileOutputStream out = null;
        try {
            // getResource("/") resolves against this class's loader, and toURI().getPath() decodes
            // escaped characters such as spaces in the directory path.
            String parentPath = AsmTransferListenerGenerator.class.getResource("/").toURI().getPath();
            String filePathName = parentPath  + className + ".class";
            // An existing file of the same name is overwritten.
            out = new FileOutputStream(filePathName);
            System.out.println("ASM类输出路径：" + filePathName);
            out.write(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed in finally so a failed write still releases the file handle.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a value's text onto a target class; it uses no bytecode.
     */
    private <T> T convert(Object value, Class<T> type) {
        // Null and empty text share one branch that picks -1 for int, long, float and double,
        // false for boolean, 0 for short, and null for byte, char and all other types.
        if (value == null || StringUtils.isEmpty(value.toString())) {
            if (type.equals(int.class)) {
                return type.cast(-1);
            } else if (type.equals(long.class)) {
                return type.cast(-1L);
            } else if (type.equals(boolean.class)) {
                return type.cast(Boolean.FALSE);
            } else if (type.equals(short.class)) {
                return type.cast(new Short("0"));
            } else if (type.equals(float.class)) {
                return type.cast(-1.0F);
            } else if (type.equals(double.class)) {
                return type.cast(-1.0);
            } else if (type.equals(byte.class)) {
                return null;
            } else if (type.equals(char.class)) {
                return null;
            } else {
                return null;
            }
        }

        // Non-empty values are parsed from their toString text, so "40" becomes 40 for int or
        // Integer.
        if (type.equals(Integer.class) || type.equals(int.class)) {
            return type.cast(new Integer(value.toString()));
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            return type.cast(new Long(value.toString()));
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return type.cast(Boolean.valueOf(value.toString()));
        } else if (type.equals(Short.class) || type.equals(short.class)) {
            return type.cast(new Short(value.toString()));
        } else if (type.equals(Float.class) || type.equals(float.class)) {
            return type.cast(new Float(value.toString()));
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            return type.cast(new Double(value.toString()));
        } else if (type.equals(Byte.class) || type.equals(byte.class)) {
            return type.cast(new Byte(value.toString()));
        } else if (type.equals(Character.class) || type.equals(char.class)) {
            // Only the first character of the text is taken, so "abc" gives 'a'.
            return type.cast((value.toString()).charAt(0));
        } else if (type.equals(String.class)) {
            // A String target receives the value through a cast, without going through toString.
            return type.cast(value);
        } else if (type.equals(BigDecimal.class)) {
            return type.cast(new BigDecimal(value.toString()));
        } else if (type.equals(LocalDateTime.class)) {
            // LocalDateTime.parse expects ISO-8601 local date-time text, with a T between the date
            // and the time.
            return type.cast(LocalDateTime.parse(value.toString()));
        } else if (type.equals(Date.class)) {
            try {
                // A new formatter is built on each call, so no SimpleDateFormat instance is shared
                // between threads.
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
                return type.cast(formatter.parse(value.toString()));
            } catch (ParseException e) {
                // Only the parse message is kept; the ParseException itself is not attached as the
                // cause.
                throw new RuntimeException(e.getMessage());
            }

        }
        // Types matched by none of the branches above give null.
        return null;
    }


}

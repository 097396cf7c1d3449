package com.ralvalor.transfer.asm;

import com.ralvalor.common.logger.LoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Uses ASM to generate a subclass of AbstractTransferListener for one business method. The
 * generated execute looks up the bean of the method's declaring class through preloadService,
 * converts each Object argument to the declared parameter type, and invokes the method.
 */
public class AsmTransferListenerGenerator_bak {

	/**
	 * Must name the same package as DEFINE_CLASS_PACKAGE: this one in slash form for bytecode, the
	 * other in dot form for defining the class.
	 */
	public static final String GENERATE_CLASS_PACKAGE = "com/ralvalor/transfer/asm/";
	public static final String DEFINE_CLASS_PACKAGE = "com.ralvalor.transfer.asm.";
	
	
	public static final String TYPE_INT = "int";
	public static final String TYPE_LONG = "long";
	public static final String TYPE_CHAR = "char";
	public static final String TYPE_BYTE = "byte";
	
	public static final String TYPE_SHORT = "short";
	public static final String TYPE_FLOAT = "float";
	public static final String TYPE_DOUBLE = "double";
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_STRING = "java/lang/String";
	
	
	
	public static final String PACK_TYPE_INT = "java/lang/Integer";
	public static final String PACK_TYPE_LONG = "java/lang/Long";
	public static final String PACK_TYPE_CHAR = "java/lang/Character";
	public static final String PACK_TYPE_BYTE = "java/lang/Byte";
	
	
	public static final String PACK_TYPE_SHORT = "java/lang/Short";
	public static final String PACK_TYPE_FLOAT = "java/lang/Float";
	public static final String PACK_TYPE_DOUBLE = "java/lang/Double";
	public static final String PACK_TYPE_BOOLEAN = "java/lang/Boolean";
	
	
	
	public final TransferASMClassLoader asmClassLoader;
	
	
	public AsmTransferListenerGenerator_bak(ClassLoader parentClassLoader){
		
		// An existing TransferASMClassLoader is reused as it is; any other loader becomes the
		// parent of a new one.
		asmClassLoader = 
				(parentClassLoader instanceof TransferASMClassLoader) ?
				(TransferASMClassLoader) parentClassLoader : new TransferASMClassLoader(parentClassLoader);
	}
	
	
	
	/**
	 * @param generateType specifies the type of code generated
	 * @see GenerateCodeTypeEnum
	 */
	public Class<?> generateBussinesssClass(Method method,String generateClassName,GenerateCodeTypeEnum generateType){
		
		/* init some common var */
		
		String parentClassPath = Type.getInternalName(method.getDeclaringClass());
		String parentClassDesc = Type.getDescriptor(method.getDeclaringClass());
		String methodName = method.getName();
		
		// For example, generateClassName "Foo" gives the internal name "com/ralvalor/transfer/asm/Foo"
		// and the descriptor "Lcom/ralvalor/transfer/asm/Foo;", and defineClassPath becomes
		// "com.ralvalor.transfer.asm.Foo". The name in the bytecode and the name given to
		// defineClassPublic must denote the same class.
		String generateClassOwner = GENERATE_CLASS_PACKAGE+generateClassName;
		String generateClassDesc  = "L"+generateClassOwner+";";
		
		String defineClassPath = DEFINE_CLASS_PACKAGE;
		
		Class<?>[] parameterTypes = method.getParameterTypes();
		
		
		System.out.println("parentClassPath:"	+ parentClassPath);
		System.out.println("parentClassDesc:"	+ parentClassDesc);
		System.out.println("methodName:" 		+ methodName);
		System.out.println("generateClassOwner:"+ generateClassOwner);
		System.out.println("generateClassDesc:" + generateClassDesc);
		System.out.println("methodDesc:" + Type.getMethodDescriptor(method));

		defineClassPath += generateClassName;
		
		/* common init over */
		ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_FRAMES);

		// COMPUTE_FRAMES makes ASM compute stack map frames as well as max stack and locals, so
		// the visitMaxs arguments below are not used as given.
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
			Label label0 ;

			// Only USEPJP marks the request on the Transfer singleton, and it does so before the
			// payload is parsed.
			if(generateType == GenerateCodeTypeEnum.GENERATE_CODE_TYPE_USEPJP){

				label0 = new Label();
				methodVisitor.visitLabel(label0);
				methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/ralvalor/transfer/Transfer", "getInstance", "()Lcom/ralvalor/transfer/Transfer;",false);
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/Transfer", "setReqTransfer", "()V",false);
			}

			Label label01 = new Label();
			methodVisitor.visitLabel(label01);
			methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
			methodVisitor.visitLdcInsn(Type.getType("Lcom/ralvalor/transfer/entity/MessageBody;"));
			methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "parseObject", "(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;",false);
			methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, "com/ralvalor/transfer/entity/MessageBody");
			// The parsed MessageBody lives in slot 2, after this and the data string.
			methodVisitor.visitVarInsn(Opcodes.ASTORE, 2);
			
			
			Label label11 = new Label();
			methodVisitor.visitLabel(label11);
			//preload
			methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
			// The generated class declares no fields, so preloadService has to be inherited from
			// AbstractTransferListener or an ancestor and be accessible from this package.
			methodVisitor.visitFieldInsn(Opcodes.GETFIELD, generateClassOwner, "preloadService", "Lcom/ralvalor/transfer/PreloadService;");
			methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getRedisInfo", "()Lcom/ralvalor/transfer/entity/RedisInfo;", false);
			methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, "com/ralvalor/transfer/PreloadService", "preloadCache", "(Lcom/ralvalor/transfer/entity/RedisInfo;)V", true);
			Label label2 = new Label();
			methodVisitor.visitLabel(label2);
			methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
			methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;", false);
			
			// The return value of execute is dropped; this method reports EXE_SUCCESS whenever no
			// exception is thrown.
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
			methodVisitor.visitMaxs(2, 3);
			methodVisitor.visitEnd();
			/** executeTransferRequest method ==========================end */
		}
		

		
		{
			
			/** executeLocalTransaction ============================ start*/
			MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, 
					"executeLocalTransaction", 
					"(Lcom/ralvalor/transfer/entity/TransferMessage;Lcom/ralvalor/transfer/entity/TransferResult;)Z", 
					null, 
					null);
			methodVisitor.visitCode();
			
			// Only NORMAL and USEPJP emit a body here. They differ in how the business call is
			// made: NORMAL calls this.execute, while USEPJP proceeds the join point held in the
			// result.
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
				// result is pushed before the call so that it becomes the receiver of setData once
				// execute's return value sits above it.
				methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
				methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
				methodVisitor.visitVarInsn(Opcodes.ALOAD, 4);
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;",false);
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, generateClassOwner, "execute", "([Ljava/lang/Object;)Ljava/lang/Object;",false);
			
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferResult", "setData", "(Ljava/lang/Object;)V",false);
				Label label31 = new Label();
				methodVisitor.visitLabel(label31);
				methodVisitor.visitInsn(Opcodes.ICONST_1);
				methodVisitor.visitInsn(Opcodes.IRETURN);
				Label label41 = new Label();
				methodVisitor.visitLabel(label41);
				methodVisitor.visitLocalVariable("this", generateClassDesc, null, label02, label41, 0);
				methodVisitor.visitLocalVariable("transferMessage", "Lcom/ralvalor/transfer/entity/TransferMessage;", null, label02, label41, 1);
				methodVisitor.visitLocalVariable("result", "Lcom/ralvalor/transfer/entity/TransferResult;", null, label02, label41, 2);
				methodVisitor.visitLocalVariable("data", "Ljava/lang/String;", null, label12, label41, 3);
				methodVisitor
						.visitLocalVariable("messageBody", "Lcom/ralvalor/transfer/entity/MessageBody;", null, label21, label41, 4);
						
			}else if(generateType == GenerateCodeTypeEnum.GENERATE_CODE_TYPE_USEPJP){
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
				methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
				methodVisitor.visitVarInsn(Opcodes.ALOAD, 2);
				// The join point carried in the result is proceeded with the message's args,
				// bypassing execute and the preloaded bean.
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferResult", "getJoinPoint", "()Lorg/aspectj/lang/ProceedingJoinPoint;",false);
				methodVisitor.visitVarInsn(Opcodes.ALOAD, 3);
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/MessageBody", "getArgs", "()[Ljava/lang/Object;",false);
				// proceed declares Throwable, but the JVM does not enforce checked exceptions, so
				// the generated method needs no throws clause.
				methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/aspectj/lang/ProceedingJoinPoint", "proceed", "([Ljava/lang/Object;)Ljava/lang/Object;",true);
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/ralvalor/transfer/entity/TransferResult", "setData", "(Ljava/lang/Object;)V",false);
				Label label21 = new Label();
				methodVisitor.visitLabel(label21);
				methodVisitor.visitInsn(Opcodes.ICONST_1);
				methodVisitor.visitInsn(Opcodes.IRETURN);
				Label label31 = new Label();
				methodVisitor.visitLabel(label31);
				methodVisitor.visitLocalVariable("this", generateClassDesc, null, label02, label31, 0);
				methodVisitor.visitLocalVariable("transferMessage", "Lcom/ralvalor/transfer/entity/TransferMessage;", null, label02, label31, 1);
				methodVisitor.visitLocalVariable("result", "Lcom/ralvalor/transfer/entity/TransferResult;", null, label02, label31, 2);
				methodVisitor.visitLocalVariable("messageBody", "Lcom/ralvalor/transfer/entity/MessageBody;", null, label12,label31, 3);
			}

			
			
			// Recomputed by the ClassWriter like the other visitMaxs calls, so one pair of values
			// serves both branches.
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
			methodVisitor.visitCode();
			Label label02 = new Label();
			methodVisitor.visitLabel(label02);
			// Always reports the local transaction as committed.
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
			MethodVisitor methodVisitor = null;

			methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "execute","([Ljava/lang/Object;)Ljava/lang/Object;", null, null);
			methodVisitor.visitCode();
			
			Label begin = new Label();
			methodVisitor.visitLabel(begin);
			
			methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
			methodVisitor.visitFieldInsn(Opcodes.GETFIELD, generateClassOwner, "preloadService", "Lcom/ralvalor/transfer/PreloadService;");
			// The bean is looked up by the method's declaring class, not by the runtime class of
			// any instance.
			methodVisitor.visitLdcInsn(Type.getType(parentClassDesc));
			methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, "com/ralvalor/transfer/PreloadService", "preloadBean", "(Ljava/lang/Class;)Ljava/lang/Object;", true);
			// A preloaded bean of another type fails this cast with ClassCastException.
			methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, parentClassPath);
			// Slot 0 holds this and slot 1 the args array, so the bean takes slot 2.
			int preloadBeanLocalVarIndex = 2;
			methodVisitor.visitVarInsn(Opcodes.ASTORE, preloadBeanLocalVarIndex);
			
			Label preloadLabel = new Label();
			methodVisitor.visitLabel(preloadLabel);
		    // The bean is pushed first as the receiver. Each loop pass must then leave exactly one
		    // value of the matching parameter type, in parameter order, because the INVOKEVIRTUAL
		    // below consumes them by position.
		    methodVisitor.visitVarInsn(Opcodes.ALOAD, preloadBeanLocalVarIndex);
			
			for (int i = 0; i < parameterTypes.length; i++) {
				
				// For a primitive parameter ASM returns the Java keyword here (int.class gives
				// "int"). That is why TYPE_* hold keywords while PACK_TYPE_* and TYPE_STRING hold
				// slash-separated internal names.
				String paramName = Type.getInternalName(parameterTypes[i]);
				if(TYPE_INT.equals(paramName)){
					
					paramName = Type.getInternalName(Integer.class);
					
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        // Only the argument's text matters, so an Integer 7, a Long 7 or the string
			        // "7" all become 7. A null argument throws NullPointerException at toString,
			        // and text like "7.0" makes the Integer constructor throw
			        // NumberFormatException.
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "intValue", 
		            		"()I", false);
		            
				}else if(TYPE_LONG.equals(paramName)){
					
					paramName = Type.getInternalName(Long.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "longValue", 
		            		"()J", false);
		            
				}else if(TYPE_BYTE.equals(paramName)){
					
					paramName = Type.getInternalName(Byte.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "byteValue", 
		            		"()B", false);
		            
				}else if(TYPE_CHAR.equals(paramName)){
					
					// Character has no String constructor, so take the first char of the text
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            // Keeps only the first character, so "ab" becomes 'a'; an empty text throws
		            // StringIndexOutOfBoundsException.
		            methodVisitor.visitInsn(Opcodes.ICONST_0);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "charAt", 
		            		"(I)C", false);
		            
				}else if(TYPE_BOOLEAN.equals(paramName)){
					
					
					paramName = Type.getInternalName(Boolean.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        // The Boolean(String) constructor yields true only for "true" in any letter
			        // case; any other text, such as "1" or "yes", gives false.
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "booleanValue", 
		            		"()Z", false);
		            
				}else if(TYPE_SHORT.equals(paramName)){
					
					paramName = Type.getInternalName(Short.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "shortValue", 
		            		"()S", false);
		            
				}else if(TYPE_FLOAT.equals(paramName)){
					
					paramName = Type.getInternalName(Float.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "floatValue", 
		            		"()F", false);
				}else if(TYPE_DOUBLE.equals(paramName)){
					
					paramName = Type.getInternalName(Double.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, paramName, "doubleValue", 
		            		"()D", false);
				}else if(PACK_TYPE_INT.equals(paramName)){
					// Wrapper parameters are rebuilt from text in the same way but stay boxed,
					// since the method descriptor expects the wrapper object.
					paramName = Type.getInternalName(Integer.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
				}else if(PACK_TYPE_LONG.equals(paramName)){
					paramName = Type.getInternalName(Long.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
				}else if(PACK_TYPE_BYTE.equals(paramName)){
					paramName = Type.getInternalName(Byte.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
				}else if(PACK_TYPE_CHAR.equals(paramName)){
					// Built through Character.valueOf instead, so no NEW/DUP is pushed in this
					// branch.
					paramName = Type.getInternalName(Character.class);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitInsn(Opcodes.ICONST_0);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "charAt", 
		            		"(I)C", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, paramName, "valueOf", 
		            		"(C)Ljava/lang/Character;", false);
				}else if(PACK_TYPE_BOOLEAN.equals(paramName)){
					paramName = Type.getInternalName(Boolean.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
				}else if(PACK_TYPE_SHORT.equals(paramName)){
					paramName = Type.getInternalName(Short.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            
				}else if(PACK_TYPE_FLOAT.equals(paramName)){
					paramName = Type.getInternalName(Float.class);
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
		            
		            
				}else if(PACK_TYPE_DOUBLE.equals(paramName)){
					
					paramName = Type.getInternalName(Double.class);
					
		            methodVisitor.visitTypeInsn(Opcodes.NEW, paramName);
		            methodVisitor.visitInsn(Opcodes.DUP);
		            
		            commonSet(methodVisitor, i);
		            
			        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", 
			        		"()Ljava/lang/String;", false);
		            methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, paramName, "<init>", 
		            		"(Ljava/lang/String;)V", false);
					
				}else if(TYPE_STRING.equals(paramName)){
					
					// A String parameter is passed as it is; an argument of any other runtime type
					// fails this cast with ClassCastException.
					commonSet(methodVisitor, i);
					methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, paramName);
					
				}else{
					
		            // Any other parameter type must arrive as a fastjson JSON value, such as a
		            // JSONObject or JSONArray. toJavaObject then converts it to the declared
		            // parameter class.
		            commonSet(methodVisitor, i);
					methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, "com/alibaba/fastjson/JSON");
					
					// This class constant, like the declaring class and the types named in the
					// instructions above, is resolved through the loader that defines the
					// generated class, so it must be visible from asmClassLoader.
					methodVisitor.visitLdcInsn(Type.getType(Type.getDescriptor(parameterTypes[i])));
					methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/alibaba/fastjson/JSONObject", "toJavaObject", "(Lcom/alibaba/fastjson/JSON;Ljava/lang/Class;)Ljava/lang/Object;",false);
					methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, paramName);
					
				}
				
				System.out.println("parameterType" + i + ":" + Type.getInternalName(parameterTypes[i]));

			}
			
			// Dispatches on the declaring class with isInterface false, so the method must be
			// declared on a class, not an interface.
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, parentClassPath, methodName, Type.getMethodDescriptor(method), false);
			
			// a void method returns null
			if (method.getReturnType().equals(void.class)) {
				Label l3 = new Label();
				methodVisitor.visitLabel(l3);
				methodVisitor.visitInsn(Opcodes.ACONST_NULL);
			}
			methodVisitor.visitInsn(Opcodes.ARETURN);
			
			Label end = new Label();
			methodVisitor.visitLabel(end);
			
			methodVisitor.visitLocalVariable("this", generateClassDesc, null, begin, end, 0);
			methodVisitor.visitLocalVariable("args", "[Ljava/lang/Object;", null, begin, end, 1);
			methodVisitor.visitLocalVariable("var", parentClassDesc, null, preloadLabel, end, preloadBeanLocalVarIndex);
			// Also recomputed by the ClassWriter.
			methodVisitor.visitMaxs(2+parameterTypes.length, 3);
			methodVisitor.visitEnd();
		}
		classWriter.visitEnd();
		byte[] code = classWriter.toByteArray();
		LoggerUtil.debug("class generated,name:{}",generateClassName);

		// Only defines the class; no instance is created here.
		Class generateClass =  asmClassLoader.defineClassPublic(defineClassPath, code, 0, code.length);
		
		return generateClass;
	}
	
	

	/**
	 * Pushes args[index], read from local slot 1. If the runtime args array is shorter than the
	 * parameter list, the generated code throws ArrayIndexOutOfBoundsException.
	 */
	private void commonSet(MethodVisitor methodVisitor,int index) {
		
		// push args[index]
		methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
		int insn = 0;
		// ICONST_0 to ICONST_5 cover indexes 0 to 5, so index 3 gives ICONST_3. From 6 on BIPUSH
		// is used, which encodes a signed byte, so indexes up to 127 fit.
		if(index > 5){
			methodVisitor.visitIntInsn(Opcodes.BIPUSH, index);
		}else{
			
			insn = Opcodes.ICONST_0 + index;
			methodVisitor.visitInsn(insn);
		}
		methodVisitor.visitInsn(Opcodes.AALOAD);
		
	}
	
	
	/**
	 * Writes the class bytes as className.class under the classpath root. Any failure, including a
	 * classpath root that getResource cannot find, is only printed and never reaches the caller.
	 */
	private static void outputClazz(byte[] bytes,String className){
		
		FileOutputStream out = null;
		
		try {
			String pathName = AsmTransferListenerGenerator_bak.class.getResource("/").toURI().getPath()+className+".class";
			out = new FileOutputStream(new File(pathName));
			out.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(null != out){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
}

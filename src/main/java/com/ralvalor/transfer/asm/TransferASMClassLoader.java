/*
 * Defines classes from bytecode built at runtime. The default parent is the calling thread's
 * context class loader, which resolves the business classes the generated code calls.
 */
package com.ralvalor.transfer.asm;

/**
 * 装载 ASM 动态生成类的类加载器，父加载器须能看到生成类调用的业务类
 */
public class TransferASMClassLoader extends ClassLoader {

    /**
     * 以当前线程的上下文类加载器为父加载器
     */
    public TransferASMClassLoader() {
        this(Thread.currentThread().getContextClassLoader());
    }

    public TransferASMClassLoader(ClassLoader parent) {
        super(parent);
    }

    public Class<?> defineClassPublic(String name, byte[] b, int off, int len) {
        return defineClass(name, b, off, len);
    }
}

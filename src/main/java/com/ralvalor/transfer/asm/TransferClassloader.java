package com.ralvalor.transfer.asm;

/**
 * 用来定义新 class 对象的自定义 classloader
 *
 */
public class TransferClassloader extends ClassLoader {

    private final static TransferClassloader transferClassloader = new TransferClassloader();

    // 这里通过私有化构造器，使外部不能通过 new 的方式得到实例，将构件唯一可访问的实例的时机交给 getLoader 方法
    private TransferClassloader() {

    }

    public static TransferClassloader getLoader() {
        return transferClassloader;
    }

    /**
     * 通过自定义类加载器的{@link #defineClass(String, byte[], int, int)}方法定义一个新的class
     *
     * @param name class的全限定名
     * @param b    class字节码
     * @return class对象
     */
    public Class defineNewClass(String name, byte[] b) {
        // One shared loader defines every class, so reusing a name throws LinkageError; a null
        // array fails at b.length.
        return this.defineClass(name, b, 0, b.length);
    }

}

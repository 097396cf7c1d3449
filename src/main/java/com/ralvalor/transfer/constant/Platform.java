/*
 * Gives each platform constant a fixed integer code, and checks raw integer codes against those
 * codes.
 */
package com.ralvalor.transfer.constant;

public enum Platform {
    SXSJW(1), XASJW(2);
    private final int value;

    Platform(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * The result depends only on the argument, not on the receiver; for example, passing 1 returns
     * true.
     */
    public boolean isSxsjw(int value) {
        return value == SXSJW.value;
    }

    public boolean isXasjw(int value) {
        return value == XASJW.value;
    }
}

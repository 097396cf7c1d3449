/*
 * Plain bean with a single field, the account's platform, which is set and read directly.
 */
package com.ralvalor.transfer.entity;

/**
 * 账号，按所属平台分类
 */
public class Account {
    private String platform;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}

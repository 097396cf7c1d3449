package com.ralvalor.transfer.support;

/**
 * A bean argument of the test business methods, sent as JSON.
 */
public class Item {
    private String name;

    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

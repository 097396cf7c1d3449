/*
 * Plain mutable holder for a key, its string values, a handle flag and a list of exception
 * classes. The array getters return the stored arrays themselves, so changes made through a
 * returned array reach this object.
 */
package com.ralvalor.transfer.entity;

public class TransferBussinessCfg {
    private String resKey;

    private String[] resValues;

    private boolean resIsHandle;

    private Class[] ignoreExceptionClasses;

    public String getResKey() {
        return resKey;
    }

    public void setResKey(String resKey) {
        this.resKey = resKey;
    }

    public String[] getResValues() {
        return resValues;
    }

    public void setResValues(String[] resValues) {
        this.resValues = resValues;
    }

    public boolean isResIsHandle() {
        return resIsHandle;
    }

    public void setResIsHandle(boolean resIsHandle) {
        this.resIsHandle = resIsHandle;
    }

    public Class[] getIgnoreExceptionClasses() {
        return ignoreExceptionClasses;
    }

    public void setIgnoreExceptionClasses(Class[] ignoreExceptionClasses) {
        this.ignoreExceptionClasses = ignoreExceptionClasses;
    }
}

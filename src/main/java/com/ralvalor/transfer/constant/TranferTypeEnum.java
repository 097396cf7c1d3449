/*
 * Maps each transfer type to a string name taken from Constants, read through getName.
 */
package com.ralvalor.transfer.constant;

public enum TranferTypeEnum {
    TRANSFER_TYPE_IGNORE(Constants.TRANFER_TYPE_IGNORE),
    TRANFER_TYPE_DISTRIBUTE(Constants.TRANFER_TYPE_DISTRIBUTE),
    TRANFER_TYPE_COPY(Constants.TRANFER_TYPE_COPY);

    /**
     * Set once by the constructor from the matching Constants value.
     */
    private String name;

    public String getName() {
        return name;
    }

    TranferTypeEnum(String name) {
        this.name = name;
    }
}

/*
 * Lists the two code-generation modes, each carrying a string label copied from a matching
 * Constants value.
 */
package com.ralvalor.transfer.asm;

import com.ralvalor.transfer.constant.Constants;

public enum GenerateCodeTypeEnum {
    GENERATE_CODE_TYPE_NORMAL(Constants.GENERATE_CODE_TYPE_NORMAL),
    GENERATE_CODE_TYPE_USEPJP(Constants.GENERATE_CODE_TYPE_USEPJP);

    /**
     * Set only by the constructor and returned as-is by getName.
     */
    private String name;

    public String getName() {
        return name;
    }

    GenerateCodeTypeEnum(String name) {
        this.name = name;
    }
}

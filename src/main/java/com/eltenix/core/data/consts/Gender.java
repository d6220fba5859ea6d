package com.eltenix.core.data.consts;

public enum Gender {
    Unknown(0),
    Male(1),
    Female(2);

    private final int reasonCode;

    Gender(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    /**
     * The code that the profile stores and sends for this gender.
     */
    public int getReasonCode() {
        return reasonCode;
    }
}

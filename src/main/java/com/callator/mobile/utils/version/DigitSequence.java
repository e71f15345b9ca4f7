package com.callator.mobile.utils.version;

/**
 * A version given as its numeric parts, e.g. 3.0.30 as {3, 0, 30}.
 */
public class DigitSequence {

    private final Integer[] digits;

    public DigitSequence(Integer... digits) {
        this.digits = digits;
    }

    public Integer[] getDigits() {
        return digits;
    }
}

package com.bririrex.app.sdk.callback;

/**
 * Turns one object into another; callers have to cast the result.
 */
public interface Converter {

    /**
     * convert specific original object into another object
     *
     * @param originalObj original object to convert
     * @return converted object
     */
    Object convert(Object originalObj);
}

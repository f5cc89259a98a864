/*
 * Single-method contract turning one untyped value into another.
 */
package com.bririrex.app.sdk.utils;

public interface Converter
{
    public Object convert(Object value);
}

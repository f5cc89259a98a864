/*
 * Predicate deciding whether a value is accepted, given a removeColon flag.
 */
package com.bririrex.app.ui.widget.dialog;

public interface ValueFilter {
    boolean accept(Object value,boolean removeColon);
}

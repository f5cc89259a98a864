/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.bririrex.app.sdk;

public class EmptyConfig {}

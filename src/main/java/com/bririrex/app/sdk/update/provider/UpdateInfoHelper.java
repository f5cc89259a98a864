/*
 * Declares an empty public class with no fields or methods.
 */
package com.bririrex.app.sdk.update.provider;

public class UpdateInfoHelper {
}

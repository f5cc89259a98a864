/*
 * Declares an empty helper class in the tencent upload package.
 */
package com.beltetix.upload.tencent;

public class EmptyUploadHelper {
}

/*
 * Supplies the STS credential JSON that StsCredentialProvider casts to String and parses.
 */
package com.beltetix.upload.aliyun;

public interface TokenSupplier {
  Object getStsJson();
}

/*
 * Keeps an AmazonS3Client passed to the constructor in a private field that nothing reads.
 */
package com.beltetix.storage;

import com.amazonaws.services.s3.AmazonS3Client;

/**
 * AmazonS3Client 管理
 */
public class S3ClientHolder {

    private AmazonS3Client s3Client;


    public S3ClientHolder(AmazonS3Client s3Client) {
        this.s3Client = s3Client;
    }
}

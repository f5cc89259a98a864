/*
 * Builds an S3 client with Cognito caching credentials and one shared connection and socket
 * timeout. When useLocal is true nothing is built, and the bucket, region and client stay null.
 */
package com.beltetix.transfer;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.beltetix.storage.S3ClientHolder;

public class S3Storage {

    /**
     * 60000 ms. It is read only inside the constructor, so changing it affects only instances
     * created afterwards.
     */
    public static int timeoutMillis = 1000*60;
    private Context context;
    private Regions regions;
    private String bucketName;
    public boolean useLocal = false;
    private S3ClientHolder s3Client;

    public S3Storage(Context context,String bucketName, String bucketRegion, boolean useLocal) {
        this.context = context;
        this.useLocal = useLocal;
        if (!this.useLocal) {
            this.bucketName = bucketName;

            // Matches the region by exact enum constant name; with no match, regions stays null
            // and is passed on as null.
            for (Regions item : Regions.values()) {
                if(item.name().equals(bucketRegion)){
                    this.regions = item;
                    break;
                }
            }

            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(), bucketName, regions);

            AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setConnectionTimeout(timeoutMillis);
            clientConfiguration.setSocketTimeout(timeoutMillis);
            s3.setConfiguration(clientConfiguration);
            s3Client = new S3ClientHolder(s3);
        }
    }

}

package com.solrafen.snappii.network.amazon;

/** The app's cloud-storage settings from the app definition ("amazonConfiguration"). */
public class AmazonConfiguration {
    private String bucketName;
    private String trackingTableName;

    public String getBucketName() {
        return bucketName;
    }

    public String getTrackingTableName() {
        return trackingTableName;
    }
}

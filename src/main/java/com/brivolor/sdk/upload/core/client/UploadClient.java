package com.brivolor.sdk.upload.core.client;

public class UploadClient {
    // The folder under the SDK's storage folder that holds the record files.
    public static String sdkDirName = "upload";
}

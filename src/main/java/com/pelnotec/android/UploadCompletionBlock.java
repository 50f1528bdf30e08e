package com.pelnotec.android;

/**
 * This call back is used to notify completion of file upload.
 */
public interface UploadCompletionBlock {
    
    /**
     * This method is called as soon as the upload finishes, either successfully or with a failure.
     * 
     * @param fileResponse Contains {@link PelnoTecFile} upon successful upload.
     * @param status Returns one of error code in case of failure.
     */
    public void callback(PelnoTecFile fileResponse, PelnoTecStatus status);
}

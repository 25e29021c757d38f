/*
 * Uploads a debug log as a secure form transaction through a TransactionProcessor and reports the
 * outcome to a completion Runnable or a failure listener.
 */
package com.milalia.eptt.core.main;

import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

class DebugUploader {
    private TransactionProcessor client;
    private UploadFailureListener failureListener = null;
    private Runnable completionListener = null;
    private String uploadUrl = null;

    DebugUploader(TransactionProcessor client) {
        this.client = client;
    }

    void setFailureListener(UploadFailureListener listener) {
        failureListener = listener;
    }

    void setCompletionListener(Runnable listener) {
        completionListener = listener;
    }

    void setUploadUrl(String url) {
        uploadUrl = url;
    }

    void upload(byte[] log) {
        Hashtable<String, String> formFields = new Hashtable<String, String>(1);
        formFields.put("sendEmail", "true");

        //todo: if uploadUrl is null, use some other default for reporting?
        if (uploadUrl == null) {
            // The fallback is stored in the field, so later uploads start from it as well.
            uploadUrl = "https://provision.provider.example/provision/handset.php";
        }

        // A URL ending in /provision/handset.php becomes one ending in /provision/debugUpload.php,
        // and the rewritten value is kept; a match at index 0 is left unchanged.
        int idx = uploadUrl.indexOf("handset.php");
        if (idx > 0) {
            uploadUrl = uploadUrl.substring(0, idx) + "debugUpload.php";
        }

        TransactionProcessor.FormTransaction t = new TransactionProcessor.FormTransaction(uploadUrl, formFields, log,
            new TransactionProcessor.Listener() {
                @Override
                public void onSucceeded(TransactionProcessor.Transaction t, byte[] data) {
                    DebugLog.debug0(8,"SM: email support upload complete");
                    // Both listeners are called without a null check, so they need to be set
                    // before a result arrives.
                    completionListener.run();
                }

                @Override
                public void onFailed(TransactionProcessor.Transaction t, int errCode, String errMsg) {
                    failureListener.onFailure(errCode, errMsg);
                }
            });
        t.setSecure(true);
        client.enqueue(t);
    }

    interface UploadFailureListener {
        public void onFailure(int errCode, String errMsg);
    }
}

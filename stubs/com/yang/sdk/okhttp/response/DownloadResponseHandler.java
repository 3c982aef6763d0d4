// Stand-in for com.yang.sdk.okhttp.response.DownloadResponseHandler of the com.yang.sdk.okhttp
// HTTP client library (not served by any registry), written from the app's callers.
package com.yang.sdk.okhttp.response;

import java.io.File;

/**
 * Callbacks of HttpResponse.download, all on the main thread.
 */
public abstract class DownloadResponseHandler {

    /** The whole body is written to download_file. */
    public abstract void onFinish(File download_file);

    /** Bytes written so far; totalBytes is -1 when the server names no length. */
    public abstract void onProgress(long currentBytes, long totalBytes);

    /** A bad address, a network or file error, or an HTTP error status. */
    public abstract void onFailure(String error_msg);
}

// Stand-in for com.yang.sdk.okhttp.response.GsonResponseHandler of the com.yang.sdk.okhttp HTTP
// client library (not served by any registry), written from the app's callers.
package com.yang.sdk.okhttp.response;

/**
 * Callbacks of HttpResponse.post. The JSON answer is read by Gson into T, the type argument the
 * caller's subclass gives (new GsonResponseHandler&lt;UserModel&gt;() {...}). Both run on the main
 * thread.
 */
public abstract class GsonResponseHandler<T> {

    /** The answer, with its HTTP status, parsed into T. */
    public abstract void onSuccess(int statusCode, T response);

    /**
     * A network error (status 0), an HTTP error status, or a body that is not T's JSON.
     */
    public abstract void onFailure(int statusCode, String error_msg);
}

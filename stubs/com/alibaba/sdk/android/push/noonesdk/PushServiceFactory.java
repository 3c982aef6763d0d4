// Stand-in for com.alibaba.sdk.android.push.noonesdk.PushServiceFactory of the Alibaba Cloud push
// SDK (not served by any registry). No push service runs here, so no device ever registers.
package com.alibaba.sdk.android.push.noonesdk;

/**
 * Gives the push service; only its device id is asked for (VerificationCodeActivity).
 */
public class PushServiceFactory {
    private static final CloudPushService SERVICE = new CloudPushService();

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    /** The push service of this device. */
    public static class CloudPushService {
        /** No device registers here, so there is no id: sign-in goes on without device_id. */
        public String getDeviceId() {
            return null;
        }
    }
}

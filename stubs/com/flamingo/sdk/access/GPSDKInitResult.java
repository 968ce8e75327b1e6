// Stand-in for the channel's sign-in and billing SDK (com.flamingo.sdk.access), which is not served: only what ThirdSdkManager calls.
package com.flamingo.sdk.access;

public class GPSDKInitResult {
    public int mInitErrCode;
}

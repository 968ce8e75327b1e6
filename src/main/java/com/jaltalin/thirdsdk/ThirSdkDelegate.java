/*
 * Callbacks carrying the channel SDK's init, login and logout results, each with a state code.
 */
package com.jaltalin.thirdsdk;

/**
 * What the channel SDK reports back to the game; SdkManager implements it.
 */
public interface ThirSdkDelegate {
    void onInitResult(int state);

    void onLoginResult(int state, String uid, String token);

    void onLogoutResult(int state);
}

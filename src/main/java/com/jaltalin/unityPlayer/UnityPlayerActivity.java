/*
 * Hosts the Unity player view in a support-library activity, so it can also hold fragments.
 */
package com.jaltalin.unityPlayer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends FragmentActivity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus lets the player view receive key input.
        mUnityPlayer.requestFocus();
    }
}

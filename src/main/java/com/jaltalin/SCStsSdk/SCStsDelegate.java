/*
 * Callbacks for statistics posts, run on the posting background thread.
 */
package com.jaltalin.SCStsSdk;

/**
 * Answers of the statistics server: 0 when it took the post (HTTP 200), else 1.
 */
public interface SCStsDelegate {
    void SCStsInitResult(int code);

    void SCStsSendResult(int code);
}

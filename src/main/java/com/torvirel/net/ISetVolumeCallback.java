/*
 * Reports whether a volume change request succeeded, with no result data.
 */
package com.torvirel.net;

public interface ISetVolumeCallback {
    void OnSuccess();

    void OnFail();
}

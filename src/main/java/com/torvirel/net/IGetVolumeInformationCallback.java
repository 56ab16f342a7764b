/*
 * Reports the result of a volume query: the parsed response, or a failure.
 */
package com.torvirel.net;

import com.torvirel.entry.GetVolumeInformationResponse;

public interface IGetVolumeInformationCallback {
    void OnSuccess(GetVolumeInformationResponse response);

    void OnFail();
}

/*
 * Holds the list of VolumeInformation entries under the result field.
 */
package com.torvirel.entry;

import java.util.List;

public class GetVolumeInformationResponse {
    private List<VolumeInformation> result;

    public List<VolumeInformation> getResult() {
        return result;
    }

    public void setResult(List<VolumeInformation> result) {
        this.result = result;
    }
}

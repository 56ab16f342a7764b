/*
 * A volume level and its mute flag.
 */
package com.torvirel.entry;

public class VolumeInformation {
    private int volume;
    private boolean mute;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}

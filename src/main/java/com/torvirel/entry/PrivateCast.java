/*
 * Holds one flag telling whether private cast is on.
 */
package com.torvirel.entry;

public class PrivateCast {
    private boolean privateCast;

    public boolean isPrivateCast() {
        return privateCast;
    }

    public void setPrivateCast(boolean privateCast) {
        this.privateCast = privateCast;
    }
}

/*
 * Holds only the AdPlacement enum, whose single value CONTENT callers pass to AdLoader's banner
 * call.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Part of the ad service stand-in (see AdLoader): where a banner would go.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}

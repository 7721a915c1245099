/*
 * Two play modes, with no data or behaviour of their own.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Default play mode. The names are the stored preference values.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}

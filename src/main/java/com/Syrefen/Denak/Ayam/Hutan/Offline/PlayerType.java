package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * How tracks are played by default. The constant names are the values the preferences screen
 * stores under DEFAULT_PLAY_MODE (res/xml/podcast_preferences.xml), so renaming one loses the choice.
 */
public enum PlayerType {
    /** Played from the source while it loads. */
    STREAM,
    /** Downloaded into the cache first, then played from there. */
    DOWNLOAD
}

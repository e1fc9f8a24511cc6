/*
 * PodcastPreferences falls back to STREAM when no player type is stored.
 */
package id.pritafen.koreansongoffline;

/** How tracks are played: streamed from their source. */
public enum PlayerType {
    STREAM
}

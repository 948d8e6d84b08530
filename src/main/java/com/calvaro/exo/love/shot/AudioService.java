package com.calvaro.exo.love.shot;

/**
 * Keeps the playlist that playback uses.
 */
public class AudioService
{
	static volatile Playlist playlist;

	/**
	 * A loaded playlist becomes the one that playback uses.
	 */
	public static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	/**
	 * The playlist that was expanded is replaced by its expansion, so playback drops it.
	 */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		if (playlist == expanded) {
			playlist = null;
		}
	}
}

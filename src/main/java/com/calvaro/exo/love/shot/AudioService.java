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
	 * An expanded playlist replaces the one that playback uses.
	 */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}

/*
 * One call that asks for the audio under a key to be downloaded.
 */
package com.calvaro.exo.love.shot;

public interface AudioCacheControl
{
    boolean download(String key);
}

/*
 * Maps a message's bytes to new bytes, using connection and message context.
 */
package com.teltavel.sdk.proxy.translations;

public interface TranslationIF {
    public byte[] translate(Object connInfo, Object msgInfo, byte[] msg) throws Exception;
}

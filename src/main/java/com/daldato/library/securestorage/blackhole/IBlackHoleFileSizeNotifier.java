package com.daldato.library.securestorage.blackhole;

/**
 * Told by BlackHoleFile.flush() when the bytes written pass the limit set by setFileSizeLimit.
 */
public interface IBlackHoleFileSizeNotifier {

    void sizeReached(long size);
}

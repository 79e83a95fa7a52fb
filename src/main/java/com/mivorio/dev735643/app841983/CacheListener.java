package com.mivorio.dev735643.app841983;

/**
 * Marks a download cache client; it declares no members.
 */
public interface CacheListener
{
}

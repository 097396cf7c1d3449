/*
 * Contract to supply an instance of a given class and to preload a cache from a RedisInfo.
 */
package com.ralvalor.transfer;

import com.ralvalor.transfer.entity.RedisInfo;

/**
 * @Package com.ralvalor.transfer
 * @ClassName: PreloadService
 */
public interface PreloadService {
    <T> T preloadBean(Class<T> cls);

    void preloadCache(RedisInfo redisInfo);
}

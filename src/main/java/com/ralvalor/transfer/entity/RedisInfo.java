package com.ralvalor.transfer.entity;

/**
 * 接收端预热缓存的信息，随消息体传给 PreloadService.preloadCache
 */
public class RedisInfo {
}

/*
 * Provides one lazily built J2Cache channel with only an in-process Caffeine first level, and
 * reports whether caching is switched on through the cache.enabled property.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;

import java.util.Properties;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.J2CacheBuilder;
import net.oschina.j2cache.J2CacheConfig;

/**
 * <pre>
 * 描述：J2Cache工具类，进程内一级缓存caffeine，无二级缓存及广播
 * </pre>
 */
public class J2CacheUtil {

	private static CacheChannel channel;

	/**
	 * 是否开启缓存，属性cache.enabled，默认关闭
	 */
	public static boolean isCaching() {
		// Reads through AppUtil, so the result is false before the Spring context is set and
		// whenever the property is unset.
		return AppUtil.getProperty("cache.enabled", Boolean.class, false);
	}

	/**
	 * Synchronized so that concurrent first calls build one channel; every later call returns that
	 * same instance.
	 */
	public static synchronized CacheChannel getChannel() {
		if (channel == null) {
			Properties properties = new Properties();
			properties.setProperty("j2cache.serialization", "java");
			properties.setProperty("j2cache.broadcast", "none");
			properties.setProperty("j2cache.L1.provider_class", "caffeine");
			properties.setProperty("j2cache.L2.provider_class", "none");
			properties.setProperty("caffeine.region.default", "10000, 30m");
			channel = J2CacheBuilder.init(J2CacheConfig.initFromConfig(properties)).getChannel();
		}
		return channel;
	}
}

/*
 * Wraps ServiceLoader.load; each call creates a fresh loader using the thread context class
 * loader.
 */
package com.lc.ibps.base.core.util;

import java.util.ServiceLoader;

/**
 * <pre>
 * 描述：SPI服务加载工具类
 * </pre>
 */
public class SpiServiceUtil {

	public static <S> ServiceLoader<S> loadAll(Class<S> service) {
		return ServiceLoader.load(service);
	}
}

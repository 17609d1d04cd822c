/*
 * Keeps the Spring context in a static field once Spring calls setApplicationContext, then lets
 * static code look up beans and environment properties.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * <pre>
 * 描述：Spring上下文工具类，注册为Bean后获得上下文
 * </pre>
 */
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	/**
	 * 按类型获取Bean，不存在时返回null
	 */
	public static <T> T getBean(Class<T> beanClass) {
		// Until the context is set, this returns null instead of failing. getIfAvailable also
		// gives null when no bean of the type exists.
		if (context == null) {
			return null;
		}
		return context.getBeanProvider(beanClass).getIfAvailable();
	}

	/**
	 * 读取环境属性，未设置时返回默认值
	 */
	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		// Until the context is set, the default comes back, so J2CacheUtil.isCaching reads false
		// at that point.
		if (context == null) {
			return defaultValue;
		}
		return context.getEnvironment().getProperty(key, targetType, defaultValue);
	}
}

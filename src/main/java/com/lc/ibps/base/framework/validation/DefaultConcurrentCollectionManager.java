/*
 * Collection manager named by its simple class name that backs each requested map with a new
 * ConcurrentHashMap.
 */
package com.lc.ibps.base.framework.validation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * 描述：默认线程安全集合管理器
 * </pre>
 */
public class DefaultConcurrentCollectionManager extends AbstractConcurrentCollectionManager {

	public DefaultConcurrentCollectionManager() {
		super(DefaultConcurrentCollectionManager.class.getSimpleName());
	}

	@Override
	protected Map<String, Long> createMap(String name) {
		// The name is not used when building the map.
		return new ConcurrentHashMap<>();
	}
}

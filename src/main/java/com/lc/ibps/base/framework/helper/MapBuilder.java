/*
 * HashMap of named parameters whose add returns the map itself, so entries chain in one
 * expression.
 */
package com.lc.ibps.base.framework.helper;

import java.util.HashMap;

/**
 * <pre>
 * 描述：参数Map构建器
 * </pre>
 */
public class MapBuilder extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public MapBuilder add(String key, Object value) {
		put(key, value);
		return this;
	}
}

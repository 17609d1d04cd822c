/*
 * Static helpers for emptiness checks and deep copies, delegating to Hutool ObjectUtil.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * <pre>
 * 描述：对象工具类
 * </pre>
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map或空数组为空
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 序列化深拷贝
	 */
	public static <T> T copy(T o) {
		// Copies through Java serialization, so the whole object graph must be Serializable. The
		// DAOs use this to keep stored rows apart from callers.
		return ObjectUtil.cloneByStream(o);
	}
}

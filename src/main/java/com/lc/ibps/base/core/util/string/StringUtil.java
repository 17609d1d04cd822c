/*
 * Thin wrappers over commons-lang StringUtils.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 描述：字符串工具类
 * </pre>
 */
public class StringUtil {

	public static boolean isBlank(CharSequence cs) {
		// Blank means null, empty or whitespace only, so " " is blank but not empty.
		return StringUtils.isBlank(cs);
	}

	public static boolean isNotBlank(CharSequence cs) {
		return StringUtils.isNotBlank(cs);
	}

	public static boolean isEmpty(CharSequence cs) {
		return StringUtils.isEmpty(cs);
	}
}

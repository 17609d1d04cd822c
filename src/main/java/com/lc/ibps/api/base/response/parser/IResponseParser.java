/*
 * Contract for parsers that read a response string: a success check, the cause, list and object
 * extraction, and storage under a key prefix.
 */
package com.lc.ibps.api.base.response.parser;

import java.util.List;

/**
 * <pre>
 * 描述：响应解析器
 * </pre>
 */
public interface IResponseParser {

	/**
	 * 是否默认解析器
	 */
	default boolean isDefault() {
		return false;
	}

	/**
	 * 解析器类名
	 */
	default String getClassName() {
		// Defaults to the runtime class name, so each implementation reports its own name without
		// overriding this.
		return getClass().getName();
	}

	String getName();

	boolean isSuccess(String response);

	String getCause(String response);

	void analysisForStorage(String profixKey, String response);

	List<?> analysisForList(String response);

	Object analysisForObject(String response);
}

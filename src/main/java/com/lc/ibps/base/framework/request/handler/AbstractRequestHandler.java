/*
 * Template for named request handlers: the public handleQueryParameters delegates to the
 * subclass's doHandleQueryParameters and returns its map unchanged.
 */
package com.lc.ibps.base.framework.request.handler;

import java.util.Map;

/**
 * <pre>
 * 描述：请求处理器父类
 * </pre>
 */
public abstract class AbstractRequestHandler {

	public abstract String getName();

	/**
	 * 处理查询参数
	 */
	public Map<String, Object> handleQueryParameters(Map<String, Object> params) {
		return doHandleQueryParameters(params);
	}

	protected abstract Map<String, Object> doHandleQueryParameters(Map<String, Object> params);
}

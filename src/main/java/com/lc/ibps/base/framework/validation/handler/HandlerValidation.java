/*
 * Handler validation settings: a unique name, and factories for Spring ObjectErrors reporting a
 * concurrent clash on a unique value.
 */
package com.lc.ibps.base.framework.validation.handler;

import org.springframework.validation.ObjectError;

/**
 * <pre>
 * 描述：处理器验证配置对象
 * </pre>
 */
public interface HandlerValidation {

	ObjectError createUniqueHandlerConcurrentError(String uniqueValue);

	ObjectError createUniqueHandlerConcurrentError(String name, String action, String uniqueValue);

	String getUniqueName();
}

/*
 * Contract for an error that exposes the validation configuration object it came from.
 */
package com.lc.ibps.base.framework.validation.handler;

/**
 * <pre>
 * 描述：带验证配置对象的错误
 * </pre>
 */
public interface IHandlerValidationObjectError<T> {

	T getValidation();
}

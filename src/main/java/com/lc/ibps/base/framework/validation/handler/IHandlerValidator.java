package com.lc.ibps.base.framework.validation.handler;

import java.util.Arrays;
import java.util.List;

/**
 * 处理器验证器接口
 *
 */
public interface IHandlerValidator<TValidation extends HandlerValidation> {

	/**
	 * 验证器开始验证
	 *
	 * @param uniqueValues 唯一值集合
	 * @return HandlerValidationErrors
	 */
	default HandlerValidationErrors validate(String... uniqueValues) {
		// Varargs are wrapped as a fixed-size list view over the array.
		return validate(Arrays.asList(uniqueValues));
	}

	/**
	 * 验证器开始验证
	 *
	 * @param uniqueValues 唯一值集合
	 * @return HandlerValidationErrors
	 */
	default HandlerValidationErrors validate(List<String> uniqueValues) {
		// Without an override every call reports no errors.
		return HandlerValidationErrors.NO_ERROR;
	}

	/**
	 * 调用完清除缓存
	 */
	default void processAfterInvoke() {
	}

	/**
	 * 获取唯一名称
	 * 
	 * @return String
	 */
	String getUniqueName();

	/**
	 * 获取验证器配置对象
	 *
	 * @return TValidation
	 */
	TValidation getValidation();

	/**
	 * 设置验证器配置对象
	 *
	 * @param validation 验证器配置对象
	 */
	IHandlerValidator<?> setValidation(TValidation validation);

	/**
	 * 是否跳过验证
	 *
	 * @return boolean
	 */
	default boolean isSkipValidation() {
		// Default implementations never skip.
		return false;
	}

	/**
	 * 跳过验证
	 * 
	 * @return IHandlerValidator<?>
	 */
	IHandlerValidator<?> setSkipValidation();

	/**
	 * 移除跳过验证
	 */
	void removeSkipValidation();

}

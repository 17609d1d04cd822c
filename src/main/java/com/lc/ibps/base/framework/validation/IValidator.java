package com.lc.ibps.base.framework.validation;

import com.lc.ibps.base.framework.repository.IRepository;

import java.util.Arrays;
import java.util.List;

/**
 * 验证器接口
 *
 */
public interface IValidator<TValidation extends Validation> {

	/**
	 * 验证器开始验证
	 *
	 * @param dataObjects 验证对象集合
	 * @return ValidationErrors
	 */
	default ValidationErrors validate(Object... dataObjects) {
		// A single null argument arrives as an array holding one null, not as a null list.
		return validate(Arrays.asList(dataObjects));
	}

	/**
	 * 验证器开始验证
	 *
	 * @param dataObjects 验证对象集合
	 * @return ValidationErrors
	 */
	default ValidationErrors validate(List<Object> dataObjects) {
		// Without an override every call reports no errors.
		return ValidationErrors.NO_ERROR;
	}

	/**
	 * 调用完清除缓存
	 */
	default void processAfterInvoke() {
	}

	/**
	 * 获取实体名称
	 * 
	 * @return String
	 */
	String getFullEntityName();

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
	IValidator<?> setValidation(TValidation validation);

	/**
	 * 设置仓库
	 *
	 * @param repository 仓库
	 */
	void setRepository(IRepository repository);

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
	 * @return IValidator<?>
	 */
	IValidator<?> setSkipValidation();

	/**
	 * 移除跳过验证
	 */
	void removeSkipValidation();

}

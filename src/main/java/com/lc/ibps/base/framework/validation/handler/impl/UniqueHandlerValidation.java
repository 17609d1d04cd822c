/*
 * Holds the handler name, action and optional id that describe one unique-handler check, and
 * builds the Spring ObjectError reported when a value is already in use. Both factory methods
 * reject a blank name or action, and the three-argument one also rejects a blank id. The error
 * carries the name.action key as its object name and a back-reference to this validation.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import cn.hutool.core.lang.Assert;

import com.lc.ibps.base.framework.validation.handler.HandlerValidation;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidationObjectError;

import org.springframework.validation.ObjectError;

/**
 * 唯一处理器验证对象
 *
 */
public class UniqueHandlerValidation implements HandlerValidation {

	private String id;
	private String name;
	private String action;

	public static UniqueHandlerValidation createUniqueHandlerValidation(String name, String action) {
		return new UniqueHandlerValidation(name, action);
	}

	public static UniqueHandlerValidation createUniqueHandlerValidation(String id, String name, String action) {
		return new UniqueHandlerValidation(id, name, action);
	}

	public UniqueHandlerValidation() {
	}

	private UniqueHandlerValidation(String name, String action) {
		Assert.notBlank(name, "处理器名称为空");
		Assert.notBlank(action, "处理动作为空");

		setName(name);
		setAction(action);
	}

	/**
	 * The id check runs after the name and action checks because the chained constructor call has
	 * to come first.
	 */
	private UniqueHandlerValidation(String id, String name, String action) {
		this(name, action);
		Assert.notBlank(id, "处理器标识为空");

		setId(id);
	}

	@Override
	public ObjectError createUniqueHandlerConcurrentError(String uniqueValue) {
		Assert.notBlank(uniqueValue, "唯一标识为空");
		// The three slots are filled with the unique value, the name and the action, in that
		// order.
		String format = "数据[%s]执行[%s]处理器的[%s]操作已存在";
		String errorMessage = String.format(format, uniqueValue, name, action);
		UniqueHandlerObjectError uniqueHandlerObjectError = new UniqueHandlerObjectError(getUniqueName(), errorMessage);
		// The outer class can set the nested class's private field directly, and getValidation on
		// the error then returns this object.
		uniqueHandlerObjectError.validation = this;
		return uniqueHandlerObjectError;
	}

	@Override
	public ObjectError createUniqueHandlerConcurrentError(String name, String action, String uniqueValue) {
		Assert.notBlank(name, "处理器名称为空");
		Assert.notBlank(action, "处理动作为空");

		// This overload overwrites the stored name and action before formatting, so the change
		// stays on this validation and on any later errors it builds.
		setName(name);
		setAction(action);
		return createUniqueHandlerConcurrentError(uniqueValue);
	}

	@Override
	public String getUniqueName() {
		// Example: name 'order' and action 'save' give 'order.save', which is used as the error's
		// object name and by the validator as its map key suffix.
		return getName() + "." + getAction();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public static class UniqueHandlerObjectError extends ObjectError implements IHandlerValidationObjectError<UniqueHandlerValidation> {

		private static final long serialVersionUID = 4423255856494644964L;

		private UniqueHandlerValidation validation;

		/**
		 * Constructor for ObjectError.
		 *
		 * @param objectName
		 *            the name of the affected object
		 * @param errorMessage
		 *            the default message to be used to resolve this message
		 */
		public UniqueHandlerObjectError(String objectName, String errorMessage) {
			super(objectName, errorMessage);
		}

		@Override
		public UniqueHandlerValidation getValidation() {
			return validation;
		}

	}

}

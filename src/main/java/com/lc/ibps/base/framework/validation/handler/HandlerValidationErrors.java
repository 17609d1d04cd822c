/*
 * Collects Spring ObjectErrors in a list that grows through addErrors.
 */
package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

import org.springframework.validation.ObjectError;

/**
 * <pre>
 * 描述：处理器验证错误
 * </pre>
 */
public class HandlerValidationErrors {

	public static final HandlerValidationErrors NO_ERROR = new HandlerValidationErrors();

	private final List<ObjectError> errors = new ArrayList<>();

	public void addErrors(List<ObjectError> objectErrors) {
		// addAll throws NullPointerException when given a null list.
		errors.addAll(objectErrors);
	}

	/**
	 * Returns the live list, so changes made by callers show up here.
	 */
	public List<ObjectError> getErrors() {
		return errors;
	}
}

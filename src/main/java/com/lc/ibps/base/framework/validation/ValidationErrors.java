/*
 * Validation error holder with a shared NO_ERROR instance; no other state is declared.
 */
package com.lc.ibps.base.framework.validation;

/**
 * <pre>
 * 描述：验证错误
 * </pre>
 */
public class ValidationErrors {

	public static final ValidationErrors NO_ERROR = new ValidationErrors();
}

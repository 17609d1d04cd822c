/*
 * Builds unique-handler validators. Each factory method pairs a validator with a validation
 * carrying the handler name and action, optionally installs a message function and the skip flag,
 * and returns it so the caller can run validate and later pass it to processAfterInvoke.
 */
package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidator2;

import java.util.function.Function;

/**
 * HandlerValidation验证工具类
 *
 */
public class HandlerValidationUtil {

	public static UniqueHandlerValidation createUniqueHandlerValidation(String name, String action) {
		return UniqueHandlerValidation.createUniqueHandlerValidation(name, action);
	}

	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator(String name, String action, String skip, Function<String, String> executionForMessage) {
		// The validator comes from the application context, and its setters below write to its
		// thread-local fields, so the settings apply only to the calling thread.
		UniqueHandlerValidator validator = AppUtil.getBean(UniqueHandlerValidator.class);
		UniqueHandlerValidation validation = createUniqueHandlerValidation(name, action);
		validator.setValidation(validation);

		if (BeanUtils.isNotEmpty(executionForMessage)) {
			validator.setExecutionForMessage(executionForMessage);
		}
		// Any non-blank skip string turns validation off; its content is not inspected.
		if (StringUtil.isNotBlank(skip)) {
			validator.setSkipValidation();
		}
		return validator;
	}

	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String name, String action, String skip, Function<String, String> executionForMessage) {
		IConcurrentCollectionManager collectionManager = AppUtil.getBean(IConcurrentCollectionManager.class);
		// Unlike the method above, a new validator is built on every call, with only the
		// collection manager taken from the context.
		UniqueHandlerValidator2 validator = new UniqueHandlerValidator2(collectionManager);
		UniqueHandlerValidation validation = createUniqueHandlerValidation(name, action);
		validator.setValidation(validation);

		if (BeanUtils.isNotEmpty(executionForMessage)) {
			validator.setExecutionForMessage(executionForMessage);
		}
		if (StringUtil.isNotBlank(skip)) {
			validator.setSkipValidation();
		}
		return validator;
	}

	public static void processAfterInvoke(IHandlerValidator<UniqueHandlerValidation> validator) {
		if (BeanUtils.isNotEmpty(validator)) {
			validator.processAfterInvoke();
			validator = null;
		}
	}

}

/*
 * Turns a throwable into a message string, walking the cause chain until an analyser service
 * matches.
 */
package com.lc.ibps.base.core.util;

import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;

/**
 * <pre>
 * 描述：异常工具类
 * </pre>
 */
public class ExceptionUtil {

	/**
	 * 由注册的异常分析服务解析异常信息；无对应服务时解析其原因，无原因时返回异常信息
	 */
	public static String analysisCause(Throwable throwable) {
		// Services are reloaded on every call, and matching is by exact class name, so a subclass
		// does not match. A wrapper with no service recurses into its cause, and the last cause's
		// message is returned.
		for (AbstractSpiExceptionService service : SpiServiceUtil.loadAll(AbstractSpiExceptionService.class)) {
			if (service.getClassName().equals(throwable.getClass().getName())) {
				return service.doAnalysis(throwable);
			}
		}
		if (throwable.getCause() != null) {
			return analysisCause(throwable.getCause());
		}
		return throwable.getMessage();
	}
}

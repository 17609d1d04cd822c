/*
 * Base for exception analysers found through ServiceLoader. ExceptionUtil picks the one whose
 * getClassName equals the thrown exception's class name.
 */
package com.lc.ibps.base.core.exception.spi;

/**
 * <pre>
 * 描述：异常信息分析SPI
 * </pre>
 */
public abstract class AbstractSpiExceptionService {

	/**
	 * 分析的异常类名
	 */
	public abstract String getClassName();

	public abstract String doAnalysis(Exception exception);

	public abstract String doAnalysis(Throwable throwable);
}

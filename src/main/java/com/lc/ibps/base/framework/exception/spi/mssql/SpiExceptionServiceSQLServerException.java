/*
 * Maps a SQL Server driver exception to a message. getClassName names SQLServerException. Both
 * doAnalysis overloads cast the argument, log its error code and SQL state at debug level, then
 * pick the text by error code.
 */
package com.lc.ibps.base.framework.exception.spi.mssql;

import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：SQLServer异常信息分析SPI
 * </pre>
 */
public class SpiExceptionServiceSQLServerException extends AbstractSpiExceptionService {
	
	private static final Logger logger = LoggerFactory.getLogger(SpiExceptionServiceSQLServerException.class);
	
	@Override
	public String getClassName() {
		return SQLServerException.class.getName();
	}
	
	@Override
	public String doAnalysis(Exception exception) {
		StringBuilder message = new StringBuilder();
		// The cast throws ClassCastException for any argument that is not a SQLServerException.
		SQLServerException sException = (SQLServerException)exception;
		int errorCode = sException.getErrorCode();
		String state = sException.getSQLState();
		logger.debug("errorCode = {}, state = {}.", errorCode, state);
		// Only vendor error code 8152 is rewritten, into a fixed field-length notice without a
		// column name; every other code falls back to the exception's own message.
		switch (errorCode) {
			case 8152: {
				// 数据库字段长度不够，无法保存超过字段长度限制的内容！
				message.append("数据库字段").append("长度不够，无法保存超过字段长度限制的内容！");
				break;
			}
			default:
				message.append(exception.getMessage());
				break;
		}
		
		return message.toString();
	}

	@Override
	public String doAnalysis(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		SQLServerException sException = (SQLServerException)throwable;
		int errorCode = sException.getErrorCode();
		String state = sException.getSQLState();
		logger.debug("errorCode = {}, state = {}.", errorCode, state);
		// Mirrors the Exception overload step for step.
		switch (errorCode) {
			case 8152: {
				// 数据库字段长度不够，无法保存超过字段长度限制的内容！
				message.append("数据库字段").append("长度不够，无法保存超过字段长度限制的内容！");
				break;
			}
			default:
				message.append(throwable.getMessage());
				break;
		}
		
		return message.toString();
	}
}

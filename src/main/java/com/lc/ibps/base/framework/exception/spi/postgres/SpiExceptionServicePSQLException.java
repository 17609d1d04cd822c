/*
 * Maps a PostgreSQL driver exception to a message. getClassName names PSQLException. Both
 * doAnalysis overloads cast the argument, log its error code and SQL state, and rewrite only
 * length overflows into a Chinese notice.
 */
package com.lc.ibps.base.framework.exception.spi.postgres;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;

import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：Postgres数据库异常信息分析SPI
 * </pre>
 */
public class SpiExceptionServicePSQLException extends AbstractSpiExceptionService {
	
	private static final Logger logger = LoggerFactory.getLogger(SpiExceptionServicePSQLException.class);
	
	@Override
	public String getClassName() {
		return PSQLException.class.getName();
	}
	
	@Override
	public String doAnalysis(Exception exception) {
		StringBuilder message = new StringBuilder();
		PSQLException sException = (PSQLException)exception;
		int errorCode = sException.getErrorCode();
		String state = sException.getSQLState();
		logger.debug("errorCode = {}, state = {}.", errorCode, state);
		// The check needs both an error code of 0 and SQL state 22001, the standard state for
		// right-truncated string data; any other pair falls back to the raw message.
		if (0 == errorCode && "22001".equals(state)) {
			String error = sException.getMessage();
			// Only the first run of digits is taken as the limit, e.g. 20 from "value too long for
			// type character varying(20)"; any number earlier in the message would be taken
			// instead.
			String max = ReUtil.get("[\\d]+", error, 0);
			message.append("数据库字段").append("长度不够，无法保存超过字段长度限制的内容！").append("最大长度<").append(max).append(">"); 
		} else {
			message.append(exception.getMessage());
		}
		
		return message.toString();
	}
	
	@Override
	public String doAnalysis(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		PSQLException sException = (PSQLException)throwable;
		int errorCode = sException.getErrorCode();
		String state = sException.getSQLState();
		logger.debug("errorCode = {}, state = {}.", errorCode, state);
		if (0 == errorCode && "22001".equals(state)) {
			String error = sException.getMessage();
			// Same extraction as the Exception overload, so both must change together.
			String max = ReUtil.get("[\\d]+", error, 0);
			message.append("数据库字段").append("长度不够，无法保存超过字段长度限制的内容！").append("最大长度<").append(max).append(">"); 
		} else {
			message.append(throwable.getMessage());
		}
		
		return message.toString();
	}

}

/*
 * Turns a BaseException into a user-facing message for the exception SPI. getClassName names the
 * handled type, and both doAnalysis overloads build the text the same way. When there is a cause,
 * the text comes from ExceptionUtil.analysisCause. Otherwise the exception's own message is used,
 * rewritten into a Chinese field-length notice when it reports a data-too-long truncation.
 */
package com.lc.ibps.base.framework.exception.spi;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

public class SpiExceptionBaseException extends AbstractSpiExceptionService {
	@Override
	public String getClassName() {
		return BaseException.class.getName();
	}

	@Override
	public String doAnalysis(Exception exception) {
		// A null argument returns the placeholder "Non" before the cast is tried; a blank message
		// gets the same placeholder further down.
		if (null == exception)
			return "Non";

		StringBuilder message = new StringBuilder();
		BaseException bException = (BaseException) exception;
		if (null == bException.getCause()) {
			String errorMessage = bException.getMessage();
			String error = StringUtil.isBlank(errorMessage) ? "Non" : errorMessage;
			if (error.contains("Data truncation: Data too long for column ")) {
				// 匹配单引号包围的字段名称，第一个字符必须为a-zA-Z\_字符，后面允许a-zA-Z\_\d字符，匹配0次或多次。
				String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
				// The match keeps the single quotes, so for "Data truncation: Data too long for
				// column 'name' at row 1" fieldName is 'name' with its quotes in the output.
				message.append("数据库字段").append(fieldName).append("长度不够，无法保存超过字段长度限制的内容！");
			} else {
				message.append(error);
			}
		} else {
			message.append(ExceptionUtil.analysisCause(bException.getCause()));
		}
		return message.toString();
	}

	@Override
	public String doAnalysis(Throwable throwable) {
		// Same steps as the Exception overload, so a change to one must be mirrored in the other.
		if (null == throwable)
			return "Non";

		StringBuilder message = new StringBuilder();
		BaseException bException = (BaseException) throwable;
		if (null == bException.getCause()) {
			String errorMessage = bException.getMessage();
			String error = StringUtil.isBlank(errorMessage) ? "Non" : errorMessage;
			if (error.contains("Data truncation: Data too long for column ")) {
				// 匹配单引号包围的字段名称，第一个字符必须为a-zA-Z\_字符，后面允许a-zA-Z\_\d字符，匹配0次或多次。
				String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
				message.append("数据库字段").append(fieldName).append("长度不够，无法保存超过字段长度限制的内容！");
			} else {
				message.append(error);
			}
		} else {
			message.append(ExceptionUtil.analysisCause(bException.getCause()));
		}
		return message.toString();
	}

}

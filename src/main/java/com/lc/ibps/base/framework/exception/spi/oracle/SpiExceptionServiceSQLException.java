/*
 * Turns a JDBC SQLException into a message, with a detailed rewrite for error code 12899. Both
 * doAnalysis overloads cast the argument, log its code and state, and pick the text by vendor
 * error code. For 12899, regular expressions pull the table name, column name and the two lengths
 * out of the driver message and put them into a Chinese notice. Other codes pass the message
 * through unchanged.
 */
package com.lc.ibps.base.framework.exception.spi.oracle;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：异常信息分析SPI
 * </pre>
 */
public class SpiExceptionServiceSQLException extends AbstractSpiExceptionService {
	
	private static final Logger logger = LoggerFactory.getLogger(SpiExceptionServiceSQLException.class);
	
	@Override
	public String getClassName() {
		return SQLException.class.getName();
	}
	
	@Override
	public String doAnalysis(Exception exception) {
		StringBuilder message = new StringBuilder();
		SQLException sException = (SQLException)exception;
		int errorCode = sException.getErrorCode();
		String state = sException.getSQLState();
		logger.debug("errorCode = {}, state = {}.", errorCode, state);
		String error = sException.getMessage();
		switch (errorCode) {
			case 12899: {
				// SYSTEM.TEST的字段COLUMN2最大长度<20>，实际长度<20>
				// 消息中的名称形如 "SYSTEM"."TEST"."COLUMN2"，取最后两个作为表名和字段名
				List<String> collection = new ArrayList<String>();
				// Each match keeps its double quotes. With "SYSTEM"."TEST"."COLUMN2" the list ends
				// with "TEST" and "COLUMN2", which become tableName and fieldName. At least two
				// quoted names must be present, or get is called with a negative index and throws.
				ReUtil.findAll("\"[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*\"", error, 0, collection);
				String tableName = collection.get(collection.size()-2);
				String fieldName = collection.get(collection.size()-1);

				message.append("数据表").append(tableName).append("字段").append(fieldName).append("长度不够，无法保存超过字段长度限制的内容！");
				
				List<String> collectionSize = new ArrayList<String>();
				// Every run of digits is collected, including any in the error code, and only the
				// last two are used. If the runs end with 25 then 20, really is 25 and max is 20,
				// so the actual length must come before the maximum in the message.
				ReUtil.findAll("[\\d]+", error, 0, collectionSize);
				String really = collectionSize.get(collectionSize.size()-2);
				String max = collectionSize.get(collectionSize.size()-1);
				message.append("最大长度<").append(max).append(">，").append("实际长度<").append(really).append(">。");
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
		SQLException sException = (SQLException)throwable;
		int errorCode = sException.getErrorCode();
		String state = sException.getSQLState();
		logger.debug("errorCode = {}, state = {}.", errorCode, state);
		String error = sException.getMessage();
		// Same branching as the Exception overload.
		switch (errorCode) {
			case 12899: {
				// SYSTEM.TEST的字段COLUMN2最大长度<20>，实际长度<20>
				// 消息中的名称形如 "SYSTEM"."TEST"."COLUMN2"，取最后两个作为表名和字段名
				List<String> collection = new ArrayList<String>();
				ReUtil.findAll("\"[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*\"", error, 0, collection);
				String tableName = collection.get(collection.size()-2);
				String fieldName = collection.get(collection.size()-1);

				message.append("数据表").append(tableName).append("字段").append(fieldName).append("长度不够，无法保存超过字段长度限制的内容！");
				
				List<String> collectionSize = new ArrayList<String>();
				ReUtil.findAll("[\\d]+", error, 0, collectionSize);
				String really = collectionSize.get(collectionSize.size()-2);
				String max = collectionSize.get(collectionSize.size()-1);
				message.append("最大长度<").append(max).append(">，").append("实际长度<").append(really).append(">。");
				break;
			}
			default:
				message.append(throwable.getMessage());
				break;
		}
		
		return message.toString();
	}
}

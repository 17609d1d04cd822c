/*
 * Checks that ExceptionUtil.analysisCause turns column-length errors into readable messages. It
 * covers a "Data too long for column" text, SQL Server error 8152, Oracle ORA-12899 and PostgreSQL
 * varchar overflow. It follows cause chains, and any other error keeps its own message.
 */
package com.lc.ibps.base.framework.exception.spi;

import static com.lc.ibps.base.core.util.ExceptionUtil.analysisCause;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.core.exception.BaseException;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.lang.reflect.Constructor;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

class ExceptionAnalysisTest {

	/** As the driver raises a database error: message, SQLState, error number. */
	static SQLServerException sqlServer(String message, int errorNumber) throws Exception {
		// This driver constructor is not public, so it is opened by reflection; every error built
		// here carries SQLState S0001.
		Constructor<SQLServerException> constructor = SQLServerException.class.getDeclaredConstructor(String.class, String.class, int.class, Throwable.class);
		constructor.setAccessible(true);
		return constructor.newInstance(message, "S0001", errorNumber, null);
	}

	@Test
	void lengthErrorsOfEachDatabaseBecomeReadable() throws Exception {
		// The column name appears only when the driver text holds one; the SQL Server text below
		// names none, so the generic message comes back.
		assertEquals("数据库字段'title'长度不够，无法保存超过字段长度限制的内容！",
				analysisCause(new BaseException("Data truncation: Data too long for column 'title' at row 1")));
		assertEquals("数据库字段长度不够，无法保存超过字段长度限制的内容！",
				analysisCause(sqlServer("String or binary data would be truncated.", 8152)));
		// From the Oracle text the result keeps table TEST and column COLUMN2, drops schema
		// SYSTEM, and reports maximum 20 and actual 25.
		assertEquals("数据表\"TEST\"字段\"COLUMN2\"长度不够，无法保存超过字段长度限制的内容！最大长度<20>，实际长度<25>。",
				analysisCause(new SQLException("ORA-12899: value too large for column \"SYSTEM\".\"TEST\".\"COLUMN2\" (actual: 25, maximum: 20)", "72000", 12899)));
		// PostgreSQL only gives the type length, so just the maximum, 20, is reported.
		assertEquals("数据库字段长度不够，无法保存超过字段长度限制的内容！最大长度<20>",
				analysisCause(new PSQLException("ERROR: value too long for type character varying(20)", PSQLState.STRING_DATA_RIGHT_TRUNCATION)));
	}

	@Test
	void causesAreAnalysedAndOtherErrorsKeepTheDriversMessage() throws Exception {
		// The length error sits two causes deep under an unrelated message and is still found.
		assertEquals("数据库字段长度不够，无法保存超过字段长度限制的内容！最大长度<10>", analysisCause(new BaseException("save failed",
				new RuntimeException(new PSQLException("ERROR: value too long for type character varying(10)", PSQLState.STRING_DATA_RIGHT_TRUNCATION)))));
		// Errors that are not about length come back as the driver's message unchanged, whatever
		// the driver.
		assertEquals("Invalid object name 'x'.", analysisCause(sqlServer("Invalid object name 'x'.", 208)));
		assertEquals("ORA-00942: table or view does not exist", analysisCause(new SQLException("ORA-00942: table or view does not exist", "42000", 942)));
		assertEquals("ERROR: duplicate key", analysisCause(new PSQLException("ERROR: duplicate key", PSQLState.UNIQUE_VIOLATION)));
		// A blank message does not come back blank; the expected result is the literal Non.
		assertEquals("Non", analysisCause(new BaseException(" ")));
		assertEquals("plain", analysisCause(new IllegalStateException("plain")));
	}
}

/*
 * Parses JSON with one shared ObjectMapper, turning checked IOExceptions into unchecked
 * BaseExceptions that keep the original as cause.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

import java.io.IOException;
import java.util.Map;

/**
 * <pre>
 * 描述：Jackson工具类
 * </pre>
 */
public class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T getDTO(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (IOException e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String json) {
		// Reads into a raw Map, so the cast is unchecked. Nested objects come back as Jackson's
		// default maps and lists.
		return getDTO(json, Map.class);
	}
}

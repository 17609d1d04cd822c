/*
 * Static entry points that find response parsers registered through the Java service-loader
 * mechanism and delegate to the one whose getClassName equals a given name. Every method asks
 * SpiServiceUtil.loadAll for the IResponseParser implementations and walks them in order, so the
 * first match wins and nothing is kept between calls. When no parser matches, each method returns
 * a fixed fallback instead of failing: success true, cause null, an empty list, a null object, or
 * no storage. Only the default lookup throws.
 */
package com.lc.ibps.base.framework.response;

import com.lc.ibps.api.base.response.parser.IResponseParser;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.SpiServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * 响应解析器工具类
 */
public class ResponseParserUtil {

	/**
	 * 查找默认响应解析器类
	 */
	public static String getDefaultResponseParserClassName() {

		IResponseParser responseParser = null;

		ServiceLoader<IResponseParser> loader = SpiServiceUtil.loadAll(IResponseParser.class);

		Iterator<IResponseParser> iterator = loader.iterator();

		// The first implementation reporting isDefault is chosen, so if several do, load order
		// decides.
		while (iterator.hasNext()) {
			responseParser = iterator.next();
			if (responseParser.isDefault()) {
				return responseParser.getClassName();
			}
		}

		// Reached when no registered parser claims to be default, so this method never returns
		// null.
		throw new BaseException("The interface [com.lc.ibps.api.base.response.parser.IResponseParser] "
				+ "don't have default implemented.");
	}
	
	/**
	 * 查找所有响应解析器.
	 */
	public static List<Map<String, String>> findResponseParsers() {
		
		List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		
		Map<String,String> parserMap = null;

		IResponseParser responseParser = null;

		ServiceLoader<IResponseParser> loader = SpiServiceUtil.loadAll(IResponseParser.class);

		Iterator<IResponseParser> iterator = loader.iterator();

		// Each entry pairs the parser's class name as value with its display name as label, in
		// loader order.
		while (iterator.hasNext()) {
			responseParser = iterator.next();
			
			parserMap = new HashMap<String, String>();
			parserMap.put("value", responseParser.getClassName());
			parserMap.put("label", responseParser.getName());
			
			res.add(parserMap);
		}

		return res;
	}
	
	/**
	 * 解析响应结果，并放入缓存中.
	 * 
	 * @param className
	 * @param profixKey
	 * @param response
	 */
	public static void analysisForStorage(String className,String profixKey,String response) {

		IResponseParser responseParser = null;

		ServiceLoader<IResponseParser> loader = SpiServiceUtil.loadAll(IResponseParser.class);

		Iterator<IResponseParser> iterator = loader.iterator();

		while (iterator.hasNext()) {
			responseParser = iterator.next();
			
			// Matching uses equals on the parser's reported class name, so a null className never
			// matches. An unknown name leaves the response unparsed and uncached without any
			// error.
			if (responseParser.getClassName().equals(className)) {
				responseParser.analysisForStorage(profixKey, response);
				break;
			}
		}
		
	}

	/**
	 * 判断请求响应是否成功.
	 * 
	 * @param className
	 * @param response
	 * @return
	 */
	public static boolean isSuccess(String className, String response) {

		IResponseParser responseParser = null;

		ServiceLoader<IResponseParser> loader = SpiServiceUtil.loadAll(IResponseParser.class);

		Iterator<IResponseParser> iterator = loader.iterator();

		while (iterator.hasNext()) {
			responseParser = iterator.next();
			
			if (responseParser.getClassName().equals(className)) {
				return responseParser.isSuccess(response);
			}
		}

		// With no matching parser the response counts as successful, so an unknown className never
		// stops the caller.
		return true;
	}
	
	/**
	 * 获取请求响应的失败原因.
	 * 
	 * @param className
	 * @param response
	 * @return
	 */
	public static String getCause(String className, String response) {

		IResponseParser responseParser = null;

		ServiceLoader<IResponseParser> loader = SpiServiceUtil.loadAll(IResponseParser.class);

		Iterator<IResponseParser> iterator = loader.iterator();

		while (iterator.hasNext()) {
			responseParser = iterator.next();
			
			if (responseParser.getClassName().equals(className)) {
				return responseParser.getCause(response);
			}
		}

		return null;
	}
	
	/**
	 * 列表形式解析响应结果.
	 * 
	 * @param className
	 * @param response
	 * @return
	 */
	public static List<?> analysisForList(String className,String response) {

		IResponseParser responseParser = null;

		ServiceLoader<IResponseParser> loader = SpiServiceUtil.loadAll(IResponseParser.class);

		Iterator<IResponseParser> iterator = loader.iterator();

		while (iterator.hasNext()) {
			responseParser = iterator.next();
			
			if (responseParser.getClassName().equals(className)) {
				return responseParser.analysisForList(response);
			}
		}
		
		// An unknown parser gives an empty list here. A matching parser given a blank response
		// returns null instead, so callers must handle both.
		return new ArrayList<Object>();
	}
	
	/**
	 * 对象形式解析响应结果.
	 * 
	 * @param className
	 * @param response
	 * @return
	 */
	public static Object analysisForObject(String className,String response) {

		IResponseParser responseParser = null;

		ServiceLoader<IResponseParser> loader = SpiServiceUtil.loadAll(IResponseParser.class);

		Iterator<IResponseParser> iterator = loader.iterator();

		while (iterator.hasNext()) {
			responseParser = iterator.next();
			
			if (responseParser.getClassName().equals(className)) {
				return responseParser.analysisForObject(response);
			}
		}
		
		return null;
	}
	
}

/*
 * Base for response parsers that screens out blank input before calling subclass hooks, and offers
 * a cache write that runs only while caching is on. The public analysis methods log a warning and
 * return null, or store nothing, when the response is blank. Otherwise they call the matching
 * doAnalysis method, so subclasses can assume non-blank text.
 */
package com.lc.ibps.base.framework.response.parser;

import com.lc.ibps.api.base.response.parser.IResponseParser;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.util.List;

import net.oschina.j2cache.CacheChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 响应解析器父类，建议继承该类，方便统一的缓存以及日志记录。
 */
public abstract class AbstractResponseParser implements IResponseParser {

	private static final Logger logger = LoggerFactory.getLogger(AbstractResponseParser.class);

	/**
	 * 获取一级缓存。
	 * 
	 * @return
	 */
	protected CacheChannel getCache() {
		return J2CacheUtil.getChannel();
	}

	@Override
	public void analysisForStorage(String profixKey, String response) {
		// A blank prefix is rejected because every cache key is built as the prefix plus a dotted
		// suffix.
		if (StringUtil.isBlank(profixKey)) throw new BaseException("parameter 'profixKey' is requried!");
		
		if (StringUtil.isNotBlank(response))
			doAnalysisForStorage( profixKey, response);
		else
			logger.warn("Response is null.");
	}

	protected abstract void doAnalysisForStorage( String profixKey,String response);

	/**
	 * 设置缓存，在开启了一级缓存的前提下。
	 * 
	 * @param key
	 * @param value
	 */
	protected void setCache(String key, Object value) {
		if (J2CacheUtil.isCaching()) {
			logger.debug("Response parser write key={}, value={} to cache.", key, value);
			// Entries go to the region named default, and the write is skipped entirely while
			// caching is off, so subclasses need no check of their own.
			getCache().set("default", key, value);
		}
	}

	@Override
	public List<?> analysisForList(String response) {
		if (StringUtil.isNotBlank(response))
			return doAnalysisForList(response);
		else
			logger.warn("Response is null.");
		return null;
	}

	protected abstract List<?> doAnalysisForList(String response);

	@Override
	public Object analysisForObject(String response) {
		if (StringUtil.isNotBlank(response))
			return doAnalysisForObject(response);
		else
			logger.warn("Response is null.");
		return null;
	}

	protected abstract Object doAnalysisForObject(String response);

}

/*
 * Fallback parser, the one the default lookup finds, that treats the response as plain text. Blank
 * text means success, and any other text is itself the failure cause.
 */
package com.lc.ibps.base.framework.response.parser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认响应解析器.
 */
public class DefaultResponseParser extends AbstractResponseParser {
	
	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public String getName() {
		return "默认响应解析器";
	}
	
	@Override
	public boolean isSuccess(String response) {
		return StringUtils.isBlank(response);
	}
	
	@Override
	public String getCause(String response) {
		return response;
	}

	@Override
	protected void doAnalysisForStorage( String profixKey,String response) {
		// The whole text is cached under the single key prefix.root, for example order.root.
		setCache(profixKey + "." + "root", response);
	}

	@Override
	protected List<?> doAnalysisForList(String response) {
		// The list always holds exactly one element: the unparsed response.
		List<String> list = new ArrayList<String>();
		list.add(response);
		return list;
	}
	
	@Override
	protected Object doAnalysisForObject(String response) {
		return response;
	}

}

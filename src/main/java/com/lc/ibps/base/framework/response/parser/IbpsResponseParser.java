/*
 * Parser for JSON responses that carry a state code, a cause, a data payload and optional
 * variables. Success and cause are read from the top-level state and cause fields, objects come
 * from data, and lists come from data.dataResult with optional paging from data.pageResult. For
 * storage, it flattens the response into dotted cache keys under a prefix and also caches the set
 * of keys it wrote.
 */
package com.lc.ibps.base.framework.response.parser;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.json.JsonUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IBPS响应解析器
 */
public class IbpsResponseParser extends AbstractResponseParser {
	
    private static final Logger logger = LoggerFactory.getLogger(IbpsResponseParser.class);
    
	@Override
	public String getName() {
		return "IBPS响应解析器";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean isSuccess(String response) {
		// The response is parsed again on each call, and its state is compared with the success
		// code of StateEnum.
		Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
		Integer state = (Integer)result.get("state");
		return state == StateEnum.SUCCESS.getCode();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public String getCause(String response) {
		Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
		return (String)result.get("cause");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doAnalysisForStorage(String profixKey, String response) {
		// Example: prefix p with {"state":200,"data":{"id":"1"},"variables":{"x":5}} caches p.root
		// as the whole map, then p.state, p.data.id and p.x, and finally p.keys as {root, state,
		// data.id, x}.
		Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
		Set<String> keys = new HashSet<String>();
		keys.add("root");
		setCache(profixKey + "." + "root", new HashMap<String, Object>(result));
		// variables
		Map<String, Object> variables = (Map<String, Object>)result.getOrDefault("variables", new HashMap<String, Object>());
		result.putAll(variables);
		result.remove("variables");
		for (Map.Entry<String, Object> entry : result.entrySet()) {
        	setSubCache(profixKey, entry.getKey(), keys, entry.getValue());
        }
		logger.debug("Caching keys => {}", keys);
		setCache(profixKey + "." + "keys", keys);
	}
	
	/**
	 * 递归解析数据
	 * 
	 * @param profixKey
	 * @param parentKey
	 * @param keys
	 * @param value
	 */
	@SuppressWarnings("unchecked")
	private void setSubCache(String profixKey, String parentKey, Set<String> keys, 
			Object value) {
		// Nested maps are walked depth first, extending the dotted path. Only non-map values are
		// cached and added to keys, so lists are stored whole and an empty nested map produces no
		// key.
		if (value instanceof Map) {
            Map<String, Object> entryValueMap = (Map<String, Object>)value;
            for (Map.Entry<String, Object> subEntry : entryValueMap.entrySet()) {
                String subKey = parentKey + "." + subEntry.getKey();
                setSubCache(profixKey, subKey, keys, subEntry.getValue());
            }
        } else {
            keys.add(parentKey);
            setCache(profixKey + "." + parentKey, value);
        }
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<?> doAnalysisForList(String response) {
		List<Map<String,Object>> result = new ArrayList<>();
		
		JSONObject json = JSONObject.fromObject(JacksonUtil.toMap(response));
		JSONObject dataJson = JsonUtil.getJSONobject(json, "data");
		
		JSONArray dataResult = JsonUtil.getJSONArray(dataJson, "dataResult");
		//含分页情况
		JSONObject pageResult = JsonUtil.getJSONobject(dataJson, "pageResult");
		
		// A missing or empty dataResult gives an empty list.
		if(JsonUtil.isNotEmpty(dataResult)){
			for (Object obj : dataResult) {
				 Map<String,Object> map = new HashMap<>();
				 JSONObject dataResultJson = (JSONObject)obj;
				 
				 Iterator<?> iter = dataResultJson.keys();
				   while(iter.hasNext()) {
					   String key = (String) iter.next();
					   // Every field of a row is read with getString, so numbers and nested
					   // objects arrive as strings.
					   map.put(key, JsonUtil.getString(dataResultJson, key));
				   }
				   
				 result.add(map);
			}
		}
		
		// When pageResult is present, the rows are wrapped in a PageList that carries page, limit
		// and totalCount, for example page 2, limit 10 and totalCount 35.
		if(JsonUtil.isNotEmpty(pageResult)){
			Integer pageNo = JsonUtil.getInt(pageResult, "page");
			int limit = JsonUtil.getInt(pageResult, "limit");
			int totalCount = JsonUtil.getInt(pageResult, "totalCount");
			PageResult page = new PageResult(pageNo, limit, totalCount);
	        result = new PageList(result, page);
		}
		
        return result;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object doAnalysisForObject(String response) {
        Map<String, Object> result = JacksonUtil.getDTO(response, Map.class);
        // Returns data as parsed, whether a map, a list or a scalar, or null when the field is
        // absent.
        return result.get("data");
	}
	
}

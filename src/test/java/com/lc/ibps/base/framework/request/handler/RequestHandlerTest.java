/*
 * handleQueryParameters turns the query and page maps of a parameter map into a JSON body with
 * bodyType json. It drops blank query values, renames pageSize to limit, adds an empty sorts list,
 * and removes query and page from the caller's map.
 */
package com.lc.ibps.base.framework.request.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestHandlerTest {

	@Test
	void queryAndPageBecomeTheJsonBodyAndLeaveTheCallersMap() {
		Map<String, Object> query = new HashMap<>();
		query.put("name", "a");
		// Empty values such as code are left out of the parameters array.
		query.put("code", "");
		Map<String, Object> page = new HashMap<>();
		// pageNo keeps its name while pageSize becomes limit in requestPage.
		page.put("pageNo", 1);
		page.put("pageSize", 20);
		Map<String, Object> params = new HashMap<>();
		params.put("query", query);
		params.put("page", page);
		params.put("url", "/users");

		Map<String, Object> result = new IbpsRequestHandler().handleQueryParameters(params);

		assertEquals("json", result.get("bodyType"));
		assertEquals("{\"parameters\":[{\"key\":\"name\",\"value\":\"a\"}],\"requestPage\":{\"pageNo\":1,\"limit\":20},\"sorts\":[]}", result.get("body"));
		// Only url is left in the caller's map. A second call on that trimmed map finds no query
		// or page and returns an empty map.
		assertEquals(1, params.size());
		assertTrue(new IbpsRequestHandler().handleQueryParameters(params).isEmpty());
	}
}

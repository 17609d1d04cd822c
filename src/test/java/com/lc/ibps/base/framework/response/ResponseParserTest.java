/*
 * Tests ResponseParserUtil, which picks a response parser by class name. The IBPS parser reads
 * state, cause, data, dataResult and pageResult from JSON. The default parser takes the raw text.
 * An unknown name falls back to success with no data. analysisForStorage flattens a response into
 * dotted keys under a prefix in the J2Cache default region, but only while caching is on.
 */
package com.lc.ibps.base.framework.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.Fixture;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.response.parser.DefaultResponseParser;
import com.lc.ibps.base.framework.response.parser.IbpsResponseParser;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResponseParserTest {

	static final String IBPS = IbpsResponseParser.class.getName();
	static final String DEFAULT = DefaultResponseParser.class.getName();
	/**
	 * One row with age 30 and a page result of page 2, limit 10, totalCount 35.
	 */
	static final String LIST = "{\"state\":200,\"data\":{\"dataResult\":[{\"id\":\"7\",\"age\":30}],"
			+ "\"pageResult\":{\"page\":2,\"limit\":10,\"totalCount\":35}}}";

	@BeforeAll
	static void start() {
		Fixture.start();
	}

	@BeforeEach
	void reset() {
		Fixture.reset("cache.enabled", true);
		// The default region is cleared so keys stored by an earlier test cannot satisfy this
		// one's checks.
		J2CacheUtil.getChannel().clear("default");
	}

	/**
	 * Absent keys read back as null, which the null checks below rely on.
	 */
	static Object cached(String key) {
		return J2CacheUtil.getChannel().get("default", key).getValue();
	}

	@Test
	void registeredParsersAreFoundAndListed() {
		assertEquals(DEFAULT, ResponseParserUtil.getDefaultResponseParserClassName());
		List<Map<String, String>> parsers = ResponseParserUtil.findResponseParsers();
		// The default parser comes first in the list, then the IBPS parser with its label.
		assertEquals(Arrays.asList(DEFAULT, IBPS), Arrays.asList(parsers.get(0).get("value"), parsers.get(1).get("value")));
		assertEquals("IBPS响应解析器", parsers.get(1).get("label"));
	}

	@Test
	void ibpsParserReadsStateCauseAndData() {
		// State 200 counts as success; 500 does not, and its cause is returned.
		assertTrue(ResponseParserUtil.isSuccess(IBPS, LIST));
		assertFalse(ResponseParserUtil.isSuccess(IBPS, "{\"state\":500,\"cause\":\"boom\"}"));
		assertEquals("boom", ResponseParserUtil.getCause(IBPS, "{\"state\":500,\"cause\":\"boom\"}"));
		assertEquals(Collections.singletonMap("id", "1"), ResponseParserUtil.analysisForObject(IBPS, "{\"data\":{\"id\":\"1\"}}"));

		PageList<?> rows = (PageList<?>) ResponseParserUtil.analysisForList(IBPS, LIST);
		// The number 30 comes back as the string "30".
		assertEquals("30", ((Map<?, ?>) rows.get(0)).get("age"));
		assertEquals(Arrays.asList(2, 10, 35), Arrays.asList(rows.getPageResult().getPage(), rows.getPageResult().getLimit(), rows.getPageResult().getTotalCount()));
		// Without a pageResult the list is a plain list, not a PageList.
		List<?> plain = ResponseParserUtil.analysisForList(IBPS, "{\"data\":{\"dataResult\":[{\"id\":\"7\"}]}}");
		assertEquals(Collections.singletonList(Collections.singletonMap("id", "7")), plain);
		assertFalse(plain instanceof PageList);
		// Data with no dataResult gives an empty list.
		assertTrue(ResponseParserUtil.analysisForList(IBPS, "{\"data\":{}}").isEmpty());
	}

	@Test
	void defaultParserTakesTheTextItself() {
		// The default parser counts blank text as success but not the text failed, whose cause is
		// the text itself.
		assertTrue(ResponseParserUtil.isSuccess(DEFAULT, " "));
		assertFalse(ResponseParserUtil.isSuccess(DEFAULT, "failed"));
		assertEquals("failed", ResponseParserUtil.getCause(DEFAULT, "failed"));
		assertEquals(Collections.singletonList("text"), ResponseParserUtil.analysisForList(DEFAULT, "text"));
		assertEquals("text", ResponseParserUtil.analysisForObject(DEFAULT, "text"));
	}

	@Test
	void unknownNamesAndBlankResponsesFallBack() {
		// With an unknown parser name, success is true, cause and object are null and the list is
		// empty. Storage writes nothing, not even a root key.
		assertTrue(ResponseParserUtil.isSuccess("no.Such", "x"));
		assertNull(ResponseParserUtil.getCause("no.Such", "x"));
		assertTrue(ResponseParserUtil.analysisForList("no.Such", "x").isEmpty());
		assertNull(ResponseParserUtil.analysisForObject("no.Such", "x"));
		ResponseParserUtil.analysisForStorage("no.Such", "p", "x");
		assertNull(cached("p.root"));

		// The IBPS parser returns null for blank or null responses rather than an empty result.
		assertNull(ResponseParserUtil.analysisForList(IBPS, " "));
		assertNull(ResponseParserUtil.analysisForObject(IBPS, null));
	}

	@Test
	void storageWritesDottedKeysUnderThePrefixWhileCaching() {
		// data.id is stored as p.data.id, while the entries under variables drop that level: x
		// becomes p.x. root holds the whole parsed map.
		ResponseParserUtil.analysisForStorage(IBPS, "p", "{\"state\":200,\"data\":{\"id\":\"1\"},\"variables\":{\"x\":5}}");
		assertEquals(200, cached("p.state"));
		assertEquals("1", cached("p.data.id"));
		assertEquals(5, cached("p.x"));
		assertTrue(cached("p.root") instanceof Map);
		// The keys entry lists every stored key without its prefix.
		assertEquals(new HashSet<>(Arrays.asList("root", "state", "data.id", "x")), cached("p.keys"));

		// The default parser stores the whole text under root.
		ResponseParserUtil.analysisForStorage(DEFAULT, "d", "plain");
		assertEquals("plain", cached("d.root"));
		// With caching off, storage is skipped and off.root stays unset.
		Fixture.PROPS.put("cache.enabled", false);
		ResponseParserUtil.analysisForStorage(DEFAULT, "off", "plain");
		assertNull(cached("off.root"));

		// A blank prefix is rejected with BaseException.
		assertThrows(BaseException.class, () -> ResponseParserUtil.analysisForStorage(IBPS, " ", "{}"));
	}
}

/*
 * Exercises the repository's read side over Fixture's TABLE. get reads the cache first and hands
 * out copies. Thread-local switches turn on for-update, skip the cache or skip the internal load.
 * load wraps a row in a domain. With list caching on, list reads run id statements and then get
 * each id; otherwise they run full statements. Query results carry the filter's page.
 */
package com.lc.ibps.base.framework.repository;

import static com.lc.ibps.base.framework.Fixture.CALLS;
import static com.lc.ibps.base.framework.Fixture.TABLE;
import static com.lc.ibps.base.framework.Fixture.reads;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.Fixture;
import com.lc.ibps.base.framework.Fixture.UserPo;
import com.lc.ibps.base.framework.Fixture.UserRepository;
import com.lc.ibps.base.framework.page.PageList;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RepositoryTest {

	static UserRepository repository;
	/**
	 * Page 3 of size 20. FILTER returns it, so paged results can be checked for those numbers.
	 */
	static final Page PAGE = new Page() {
		@Override
		public Integer getPageNo() {
			return 3;
		}

		@Override
		public Integer getPageSize() {
			return 20;
		}
	};
	static final QueryFilter FILTER = () -> PAGE;

	@BeforeAll
	static void start() {
		repository = Fixture.start(UserRepository.class).getBean(UserRepository.class);
	}

	@BeforeEach
	void reset() {
		// Every test starts with rows 1 (a) and 2 (b) and caching on.
		Fixture.reset("cache.enabled", true);
		TABLE.put("1", new UserPo("1", "a"));
		TABLE.put("2", new UserPo("2", "b"));
	}

	static List<String> names(List<UserPo> list) {
		return list.stream().map(UserPo::getName).collect(Collectors.toList());
	}

	@Test
	void getReadsTheCacheFirstAndHandsOutCopies() {
		// The first get reads the DAO and caches. The caller's change to its copy does not reach
		// the cache, so the second get gives a with still only one DAO read.
		UserPo first = repository.get("1");
		first.setName("changed by caller");
		UserPo second = repository.get("1");

		assertEquals(1, reads());
		assertEquals("a", second.getName());
		// Each get builds a new copy.
		assertNotSame(repository.get("1"), second);
	}

	@Test
	void forUpdateHandsOutTheCachedInstanceUnlessTheThreadAsksForACopy() {
		// With cache.for-update on, gets return the one cached instance. setForUpdate makes this
		// thread get copies again. The finally block clears the flag so it does not leak into
		// later tests.
		Fixture.PROPS.put("cache.for-update", true);
		repository.get("1");
		assertSame(repository.get("1"), repository.get("1"));

		repository.setForUpdate();
		try {
			assertNotSame(repository.get("1"), repository.get("1"));
		} finally {
			repository.removeForUpdate();
		}
	}

	@Test
	void skipCacheAndSkipInternalActPerThread() throws Exception {
		// The other thread's read runs while both skip flags are set on this thread only.
		Thread other = new Thread(() -> repository.get("2"));
		repository.setSkipCache();
		repository.setSkipInternal();
		try {
			repository.get("1");
			repository.get("1");
			// Skipping the cache makes both gets read the DAO. Skipping internal keeps
			// internalLoads at 0.
			assertEquals(2, reads());
			assertEquals(0, repository.internalLoads);
			other.start();
			other.join();
		} finally {
			repository.removeSkipCache();
			repository.removeSkipInternal();
		}
		// The other thread read id 2 from the DAO (reads 3) and counted one internal load. This
		// get of 2 comes from the cache it filled, as reads stays 3, yet it counts a second
		// internal load.
		repository.get("2");
		assertEquals(3, reads());
		assertEquals(2, repository.internalLoads);
	}

	@Test
	void loadWrapsThePoInTheRepositoryDomain() {
		assertEquals("a", repository.load("1").getData().getName());
		// A missing id gives null rather than a domain with no data.
		assertNull(repository.load("missing"));
	}

	@Test
	void findByIdsDropsIdsWithoutRow() {
		// Ids with no row are dropped and the result follows the requested order: 2, then 1.
		assertEquals(Arrays.asList("b", "a"), names(repository.findByIds(Arrays.asList("2", "missing", "1"))));
	}

	@Test
	void listReadsUseIdStatementsThroughTheCacheWhereListCachingIsOn() {
		// With list caching on, findPaged and query run their id statements and then get each id.
		// Only two gets are logged because both rows are cached after the first list. queryByKey
		// and findByKey run the given ids statement instead of full.
		Fixture.PROPS.put("cache.default.list.enabled", true);
		assertEquals(Arrays.asList("a", "b"), names(repository.findPaged(PAGE)));
		assertEquals(Arrays.asList("a", "b"), names(repository.query(FILTER)));
		assertEquals(Arrays.asList("a", "b"), names(repository.queryByKey("full", "idsQuery", FILTER)));
		assertEquals(Arrays.asList("a", "b"), names(repository.findByKey("full", "idsFind", null)));
		// The full statement key never shows here, since each keyed read ran only its ids
		// statement.
		assertEquals(Arrays.asList("findIdsPaged", "get", "get", "queryIdsByQueryFilter", "idsQuery", "idsFind"),
				CALLS);

		CALLS.clear();
		// A blank or null ids key falls back to running the full statement.
		assertEquals(Arrays.asList("a", "b"), names(repository.queryByKey("full", " ", FILTER)));
		assertEquals(Arrays.asList("a", "b"), names(repository.findByKey("full", null, null)));
		assertEquals(Arrays.asList("full", "full"), CALLS);
	}

	@Test
	void listReadsUseFullStatementsWhereCachingOrListCachingIsOff() {
		// The class-specific list switch set to false outranks the default set to true, so full
		// statements run with no DAO get.
		Fixture.PROPS.put("cache." + UserRepository.class.getName() + ".list.enabled", false);
		Fixture.PROPS.put("cache.default.list.enabled", true);
		repository.query(FILTER);
		repository.queryByKey("full", "idsQuery", FILTER);
		repository.findByKey("full", "idsFind", null);
		// Turning caching off globally sends findPaged to its full statement as well.
		Fixture.PROPS.put("cache.enabled", false);
		repository.findPaged(PAGE);
		assertEquals(Arrays.asList("queryByQueryFilter", "full", "full", "findPaged"), CALLS);
		assertEquals(0, reads());
	}

	@Test
	void queryOfANullResultGivesAnEmptyPageListWithTheFilterPage() {
		TABLE.clear();
		// With no rows, query still returns an empty PageList whose page result is page 3, limit
		// 20, taken from FILTER.
		PageList<UserPo> result = (PageList<UserPo>) repository.query(FILTER);
		assertTrue(result.isEmpty());
		assertEquals(3, result.getPageResult().getPage());
		assertEquals(20, result.getPageResult().getLimit());
		// A filter with no page gives a PageList with no page result.
		assertNull(((PageList<UserPo>) repository.query(() -> null)).getPageResult());
	}

	@Test
	void countAllQueryAllAndFindReachTheDao() {
		assertEquals(2, repository.countAll());
		assertEquals(Arrays.asList("a", "b"), names(repository.queryAll()));
		assertEquals(Arrays.asList("a", "b"), names(repository.find()));
		// countAll leaves no entry in the log; find reaches the DAO's findAll.
		assertEquals(Arrays.asList("queryAll", "findAll"), CALLS);
	}
}

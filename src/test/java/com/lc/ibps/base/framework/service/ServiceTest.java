/*
 * Tests AbstractBaseService and AbstractBaseQueryService on UserRepository. Writes from JSON go
 * through the repository's domain into Fixture's TABLE, and concurrent writes each keep their own
 * data. Each query method reaches the injected repository. UserDomain.onInit lets a test pause one
 * write while another runs.
 */
package com.lc.ibps.base.framework.service;

import static com.lc.ibps.base.framework.Fixture.CALLS;
import static com.lc.ibps.base.framework.Fixture.TABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.framework.Fixture;
import com.lc.ibps.base.framework.Fixture.UserDomain;
import com.lc.ibps.base.framework.Fixture.UserPo;
import com.lc.ibps.base.framework.Fixture.UserRepository;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

@SuppressWarnings("deprecation")
class ServiceTest {

	/**
	 * Both service subclasses only fix the type parameters; the base classes supply the repository
	 * from the context.
	 */
	public static class UserService extends AbstractBaseService<String, UserPo, UserDomain, UserRepository> {
		private static final long serialVersionUID = 1L;
	}

	public static class UserQueryService extends AbstractBaseQueryService<String, UserPo, UserDomain, UserRepository> {
		private static final long serialVersionUID = 1L;
	}

	static UserService service;
	static UserQueryService queryService;

	@BeforeAll
	static void start() {
		ApplicationContext context = Fixture.start(UserRepository.class, UserService.class, UserQueryService.class);
		service = context.getBean(UserService.class);
		queryService = context.getBean(UserQueryService.class);
	}

	@BeforeEach
	void reset() {
		Fixture.reset("cache.enabled", true);
	}

	@Test
	void writesFromJsonGoThroughTheRepositoryDomain() {
		// JSON without an id is saved through create with a generated all-digit id.
		service.save("{\"name\":\"Ann\"}");
		UserPo saved = TABLE.values().iterator().next();
		assertTrue(saved.getId().matches("\\d+"));
		assertEquals("Ann", saved.getName());

		// Save with an existing id logs get and then update. create and update with given ids log
		// no get.
		service.save("{\"id\":\"" + saved.getId() + "\",\"name\":\"Anna\"}");
		service.create("{\"id\":\"b\",\"name\":\"Ben\"}");
		service.create("{\"id\":\"c\",\"name\":\"Cy\"}");
		service.update("{\"id\":\"b\",\"name\":\"Benno\"}");
		assertEquals("Anna", TABLE.get(saved.getId()).getName());
		assertEquals("Benno", TABLE.get("b").getName());
		// Log per call: save creates; save finds the row and updates; two creates; update.
		assertEquals(Arrays.asList("create", "get", "update", "create", "create", "update"), CALLS);

		// delete takes one id and deleteByIds several; together they empty the table.
		service.delete(saved.getId());
		service.deleteByIds("b", "c");
		assertTrue(TABLE.isEmpty());
	}

	@Test
	void concurrentWritesKeepTheirOwnData() throws Exception {
		CountDownLatch annSet = new CountDownLatch(1);
		CountDownLatch benSaved = new CountDownLatch(1);
		// Ann's write stops inside the domain, after its data is set, until Ben's write has
		// finished. If the two writes shared one domain, Ben's data would overwrite Ann's.
		UserDomain.onInit = data -> {
			if ("Ann".equals(data.getName())) {
				annSet.countDown();
				try {
					benSaved.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		try {
			// annSet makes Ben's create start only once Ann's data is in place.
			Thread ann = new Thread(() -> service.create("{\"id\":\"a\",\"name\":\"Ann\"}"));
			ann.start();
			annSet.await();
			service.create("{\"id\":\"b\",\"name\":\"Ben\"}");
			benSaved.countDown();
			ann.join();
		} finally {
			// The hook is reset to a no-op so a hanging latch cannot block later tests.
			UserDomain.onInit = data -> {
			};
		}
		// Both rows hold the names their own caller sent.
		assertEquals(Arrays.asList("Ann", "Ben"), TABLE.values().stream().map(UserPo::getName).collect(Collectors.toList()));
	}

	@Test
	void queriesGoToTheInjectedRepository() {
		TABLE.put("1", new UserPo("1", "a"));
		TABLE.put("2", new UserPo("2", "b"));

		assertEquals("a", queryService.get("1").getName());
		assertEquals(2, queryService.countAll());
		assertEquals(1, queryService.findByIds(Arrays.asList("2")).size());
		assertEquals(2, queryService.findAll().size());
		// findPaged with a null page still returns both rows.
		assertEquals(2, queryService.findPaged(null).size());
		assertEquals(2, queryService.queryAll().size());
		assertEquals(2, queryService.query(() -> null).size());
		// get is logged once for queryService.get and once for findByIds. findPaged runs
		// findIdsPaged with no further get, since both rows are already cached. countAll logs
		// nothing, and query with no page runs the full queryByQueryFilter.
		assertEquals(Arrays.asList("get", "get", "findAll", "findIdsPaged", "queryAll", "queryByQueryFilter"), CALLS);
	}
}

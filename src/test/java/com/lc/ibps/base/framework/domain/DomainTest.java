/*
 * Tests the domain object's write path against Fixture's in-memory TABLE and its CALLS log. Save
 * picks create or update, writes evict cached rows both before and after the write, and key-based
 * writes pass their parameter map on. Batch writes fill in missing ids. A write with no data or no
 * DAO fails with BaseException. Each test starts from Fixture.reset with caching on, and the
 * repository's cache is what the eviction checks observe.
 */
package com.lc.ibps.base.framework.domain;

import static com.lc.ibps.base.framework.Fixture.CALLS;
import static com.lc.ibps.base.framework.Fixture.TABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.Fixture;
import com.lc.ibps.base.framework.Fixture.UserDomain;
import com.lc.ibps.base.framework.Fixture.UserPo;
import com.lc.ibps.base.framework.Fixture.UserRepository;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DomainTest {

	/**
	 * Shared by every test; taken once from the Spring context that Fixture.start builds.
	 */
	static UserRepository repository;

	@BeforeAll
	static void start() {
		repository = Fixture.start(UserRepository.class).getBean(UserRepository.class);
	}

	@BeforeEach
	void reset() {
		// The exact CALLS comparisons below assume each test starts from this reset with the cache
		// enabled.
		Fixture.reset("cache.enabled", true);
	}

	@Test
	void saveCreatesWithGeneratedIdThenUpdatesTheStoredRow() {
		UserDomain domain = repository.newInstance();
		// An empty id counts as missing, so save creates the row and writes a generated all-digit
		// id back into this same po.
		UserPo po = new UserPo("", "Ann");
		domain.save(po);

		String id = po.getId();
		assertTrue(id.matches("\\d+"), id);
		// The domain keeps the id it filled in; it matches the po's.
		assertEquals(id, domain.filledId);
		po.setName("Anna");
		// A fresh domain with the now-set id first calls get, finds the row and updates it, so the
		// log reads create, get, update.
		repository.newInstance().save(po);
		assertEquals(Arrays.asList("create", "get", "update"), CALLS);
		assertEquals("Anna", TABLE.get(id).getName());

		// A caller-given id with no row yet: get finds nothing and save falls back to create,
		// logged at positions 3 and 4.
		repository.newInstance().save(new UserPo("given", "Ben"));
		assertEquals(Arrays.asList("get", "create"), CALLS.subList(3, 5));
		assertEquals("Ben", TABLE.get("given").getName());
	}

	@Test
	void updateAndDeleteEvictBeforeAndAfterTheWrite() {
		// Reading row 1 once puts it in the cache, so the update below has a cached entry to
		// evict.
		TABLE.put("1", new UserPo("1", "old"));
		repository.get("1");
		boolean[] readBefore = new boolean[1];
		String[] seenAfter = new String[1];
		// The hooks read through the repository: preUpdate can re-cache the row before the write,
		// and postUpdate records what a read sees just after it.
		UserDomain domain = new UserDomain(repository.userDao, repository.userQueryDao) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void preUpdate() {
				if (readBefore[0]) {
					repository.get("1");
				}
			}

			@Override
			protected void postUpdate() {
				seenAfter[0] = repository.get("1").getName();
			}
		};
		domain.setData(new UserPo("1", "new"));
		domain.update();
		// postUpdate sees "new" rather than the cached "old", so the entry was evicted before the
		// write.
		assertEquals("new", seenAfter[0]);

		// Now preUpdate re-caches the row as "new". postUpdate still sees that stale "new", while
		// a read after update returns "newer". So the second eviction runs after postUpdate.
		readBefore[0] = true;
		domain.setData(new UserPo("1", "newer"));
		domain.update();
		assertEquals("new", seenAfter[0]);
		assertEquals("newer", repository.get("1").getName());

		// Delete evicts as well; otherwise get would return the cached row instead of null.
		repository.newInstance().delete("1");
		assertNull(repository.get("1"));
	}

	@Test
	void updateAndDeleteBySqlKeyEvictEveryIdAndHandTheParamsOn() {
		TABLE.put("1", new UserPo("1", "a"));
		TABLE.put("2", new UserPo("2", "b"));
		repository.get("1");
		repository.get("2");
		UserDomain domain = repository.newInstance();

		// Ids to evict come as an array and the statement parameters are built with b().add. The
		// DAO logs the key as updateByKey:rename and applies name z to both rows.
		domain.update("rename", new String[] { "1", "2" }, domain.b().add("ids", Arrays.asList("1", "2")).add("name", "z"));
		assertEquals("z", repository.get("1").getName());
		assertEquals("z", repository.get("2").getName());

		// Here the ids come as a List; both cached rows are evicted and the DAO logs
		// deleteByKey:drop.
		domain.delete("drop", Arrays.asList("1", "2"), domain.b().add("ids", Arrays.asList("1", "2")));
		assertNull(repository.get("1"));
		assertNull(repository.get("2"));
		assertTrue(CALLS.containsAll(Arrays.asList("updateByKey:rename", "deleteByKey:drop")));
	}

	@Test
	void deleteByIdsDeletesEachIdThroughDeleteAndEvictsIt() {
		TABLE.put("1", new UserPo("1", "a"));
		TABLE.put("2", new UserPo("2", "b"));
		repository.get("1");

		// Each id goes through delete separately, giving two delete calls. Id 2 was never cached
		// and still deletes, and cached id 1 is evicted.
		repository.newInstance().deleteByIds("1", "2");

		assertTrue(TABLE.isEmpty());
		assertEquals(2, CALLS.stream().filter("delete"::equals).count());
		assertNull(repository.get("1"));
	}

	@Test
	void createBatchFillsEveryIdAndUpdateBatchEvicts() {
		UserDomain domain = repository.newInstance();
		// The null id gets a generated one in the batch; b keeps the id it was given.
		UserPo a = new UserPo(null, "a");
		UserPo b = new UserPo("b", "b");
		domain.setDatas(Arrays.asList(a, b));
		domain.createBatch();

		assertTrue(a.getId().matches("\\d+"));
		assertEquals(2, TABLE.size());
		// This read caches b, so b2 showing after updateBatch proves the batch update evicted it.
		assertEquals("b", repository.get("b").getName());
		b.setName("b2");
		domain.updateBatch();
		assertEquals("b2", repository.get("b").getName());
		assertTrue(CALLS.containsAll(Arrays.asList("createBatch", "updateBatch")));
	}

	@Test
	void writesWithoutDataOrDaoThrow() {
		UserDomain domain = repository.newInstance();
		// A new domain with no data set rejects create, update and updateBatch alike.
		assertThrows(BaseException.class, domain::create);
		assertThrows(BaseException.class, domain::update);
		assertThrows(BaseException.class, domain::updateBatch);

		// With null DAOs the data check passes, but create fails with a message naming setDao, and
		// nothing reaches TABLE.
		UserDomain noDao = new UserDomain(null, null);
		noDao.setData(new UserPo("1", "a"));
		BaseException e = assertThrows(BaseException.class, noDao::create);
		assertTrue(e.getMessage().contains("setDao"), e.getMessage());
		assertTrue(TABLE.isEmpty());
	}
}

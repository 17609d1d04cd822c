/*
 * Tests how repository reads use the cache, through the fixture's in-memory DAOs: the global,
 * default and per-class switches, caching of missing rows, the key format, and per-tenant keys.
 * Each test starts with cache.enabled true and one row with id 1. Counting query DAO get calls
 * tells cache hits apart from real reads. Properties are changed by putting into PROPS while the
 * context runs.
 */
package com.lc.ibps.base.framework;

import static com.lc.ibps.base.framework.Fixture.PROPS;
import static com.lc.ibps.base.framework.Fixture.TABLE;
import static com.lc.ibps.base.framework.Fixture.reads;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.framework.Fixture.UserPo;
import com.lc.ibps.base.framework.Fixture.UserRepository;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CacheKeyTest {

	/**
	 * Built once for all tests from a context that registers the fixture DAOs, UserRepository and
	 * Tenants.
	 */
	static UserRepository repository;
	/**
	 * Static so that Tenants, a Spring bean, returns whatever the tenant test assigns.
	 */
	static String tenant;

	public static class Tenants implements ITenantContext {
		@Override
		public String getCurrentTenantId() {
			return tenant;
		}
	}

	/**
	 * Gives a non-blank namespace and type, so the key test can see them placed between the prefix
	 * and the key.
	 */
	static class TypedRepository extends UserRepository {
		@Override
		public String getNameSpace() {
			return "ns";
		}

		@Override
		public String getInternalType() {
			return "user";
		}
	}

	@BeforeAll
	static void start() {
		repository = Fixture.start(UserRepository.class, Tenants.class).getBean(UserRepository.class);
	}

	@BeforeEach
	void reset() {
		// Clears properties, table, call log and the user cache region before each test, so a
		// switch set by one test does not leak into the next.
		Fixture.reset("cache.enabled", true);
		TABLE.put("1", new UserPo("1", "a"));
	}

	/**
	 * Clears the log and the region, then gets row 1 twice. The result is 1 when the second get
	 * comes from cache and 2 when both reach the DAO.
	 */
	long readsOfTwoGets() {
		Fixture.CALLS.clear();
		J2CacheUtil.getChannel().clear("user");
		repository.get("1");
		repository.get("1");
		return reads();
	}

	@Test
	void cachingFollowsTheGlobalDefaultAndClassSwitches() {
		// Expected sequence: caching on gives 1; cache.default.enabled false gives 2; a switch for
		// UserRepository's class turns it back on, giving 1; cache.enabled false overrides that
		// class switch, giving 2.
		assertEquals(1, readsOfTwoGets());
		PROPS.put("cache.default.enabled", false);
		assertEquals(2, readsOfTwoGets());
		PROPS.put("cache." + UserRepository.class.getName() + ".enabled", true);
		assertEquals(1, readsOfTwoGets());
		PROPS.put("cache.enabled", false);
		assertEquals(2, readsOfTwoGets());
		// A blank cache name is expected to leave caching off for that domain.
		assertFalse(new Fixture.UserDomain(null, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getInternalCacheName() {
				return " ";
			}
		}.isCacheOpenning());
	}

	@Test
	void aMissingRowIsCachedAsNullObjectOnlyWhereSwitchedOn() {
		// With the null-object switch unset, a missing row is expected to leave no cache entry
		// under its key; once the switch is set, the entry should exist.
		repository.get("missing");
		assertFalse(J2CacheUtil.getChannel().exists("user", "-999.missing"));
		PROPS.put("cache.default.null-object", true);
		repository.get("missing");
		assertTrue(J2CacheUtil.getChannel().exists("user", "-999.missing"));
	}

	@Test
	void keyJoinsTenantNamespaceTypeAndPkLeavingBlankPartsOut() {
		// With tenants off, keys are expected as a fixed prefix plus the key, with namespace and
		// type added only when not blank. A null or blank key is replaced by an empty-key marker.
		assertEquals("-999.42", repository.getPKString("42"));
		TypedRepository typed = new TypedRepository();
		assertEquals("-999.ns.user.42", typed.getPKString("42"));
		assertTrue(typed.getPKString(null).startsWith("-999.empty.key."));
		assertTrue(typed.getPKString(" ").startsWith("-999.empty.key."));
		// A domain is expected to build the same key as the repository for the same id.
		assertEquals("-999.7", new Fixture.UserDomain(null, null).getPKString("7"));
	}

	@Test
	void withTenantsEnabledEachTenantHasItsOwnKey() {
		// Tenant A's two gets cost one read. Switching to B changes the key, so B's get reads
		// again, giving two reads in all.
		PROPS.put("db.tenant.enabled", true);
		tenant = "A";
		assertEquals("A.1", repository.getPKString("1"));
		repository.get("1");
		repository.get("1");
		tenant = "B";
		assertNotEquals("A.1", repository.getPKString("1"));
		repository.get("1");
		assertEquals(2, reads());
	}
}

/*
 * Checks when repository reads go to the application's IbpsElasticsearchRepository bean instead of
 * the DAO. SearchRepository logs each call it gets into CALLS and returns no rows.
 * IndexedRepository supplies the index name. With the main switch com.lc.db.elasticsearch.enabled
 * on, either the default switch or a per-class, per-method switch sends a read to search. With the
 * main switch off, every read stays on the DAO.
 */
package com.lc.ibps.base.framework.repository;

import static com.lc.ibps.base.framework.Fixture.CALLS;
import static com.lc.ibps.base.framework.Fixture.PROPS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.Fixture;
import com.lc.ibps.base.framework.Fixture.UserPo;
import com.lc.ibps.base.framework.Fixture.UserRepository;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ElasticsearchTest {

	static UserRepository repository;

	/** The application's Elasticsearch repository: records each call and gives no rows. */
	public static class SearchRepository implements IbpsElasticsearchRepository {
		/**
		 * The log line joins index, type, po class, the field setting and method name, so a test
		 * can see each argument that arrived.
		 */
		private <P> List<P> call(String index, String type, Class<P> poClass, Map<String, String> settings, String method) {
			CALLS.add("es:" + String.join(",", index, type, poClass.getSimpleName(), settings.get("field"), method));
			return Collections.emptyList();
		}

		/**
		 * The map returned here is handed back into each find call; the UserPo-settings part of
		 * the expected log shows it.
		 */
		@Override
		public <PK extends Serializable, P extends PO<PK>> Map<String, String> createFieldAttributeSetting(Class<P> poClass) {
			return Collections.singletonMap("field", poClass.getSimpleName() + "-settings");
		}

		@Override
		public <PK extends Serializable, P extends PO<PK>> List<P> findAll(String index, String type, Class<P> poClass, Map<String, String> settings, String method) {
			return call(index, type, poClass, settings, method);
		}

		@Override
		public <PK extends Serializable, P extends PO<PK>> List<P> findPaged(String index, String type, Page page, Class<P> poClass, Map<String, String> settings, String method) {
			return call(index, type, poClass, settings, method);
		}

		@Override
		public <PK extends Serializable, P extends PO<PK>> List<P> findByIds(String index, String type, List<PK> ids, Class<P> poClass, Map<String, String> settings, String method) {
			return call(index, type, poClass, settings, method);
		}

		@Override
		public <PK extends Serializable, P extends PO<PK>> List<P> query(String index, String type, QueryFilter queryFilter, Class<P> poClass, Map<String, String> settings, String method) {
			return call(index, type, poClass, settings, method);
		}

		@Override
		public <PK extends Serializable, P extends PO<PK>> List<P> findByKey(String index, String type, Object params, Class<P> poClass, Map<String, String> settings, String method) {
			return call(index, type, poClass, settings, method);
		}
	}

	public static class IndexedRepository extends UserRepository {
		/**
		 * The index name users is logged as both index and type.
		 */
		@Override
		public String getInternalElasticsearchIndex() {
			return "users";
		}
	}

	@BeforeAll
	static void start() {
		// Registering SearchRepository in the context is what lets the repository find a search
		// bean to route to.
		repository = Fixture.start(SearchRepository.class, IndexedRepository.class).getBean(IndexedRepository.class);
	}

	@BeforeEach
	void reset() {
		// The main switch is on at the start of each test. Row 1 gives the DAO path something to
		// read.
		Fixture.reset("com.lc.db.elasticsearch.enabled", true);
		Fixture.TABLE.put("1", new UserPo("1", "a"));
	}

	/**
	 * Calls five reads in a fixed order, so the expected lists line up one entry per read.
	 */
	void readAll() {
		repository.findAll();
		repository.findPaged(null);
		repository.findByIds(Arrays.asList("1"));
		repository.query(() -> null);
		repository.queryByKey("byName", "ids", () -> null);
	}

	@Test
	void enabledReadsGoToTheApplicationsSearchRepository() {
		PROPS.put("elasticsearch.default.enabled", true);
		readAll();
		// For queryByKey the logged method is the SQL key byName, not the repository method's
		// name.
		String prefix = "es:users,users,UserPo,UserPo-settings,";
		assertEquals(Arrays.asList(prefix + "findAll", prefix + "findPaged", prefix + "findByIds", prefix + "query", prefix + "byName"), CALLS);
	}

	@Test
	void aMethodSwitchRoutesThatMethodAloneAndTheMainSwitchGovernsAll() {
		// The per-method switch is keyed by the repository's class name and the method name.
		PROPS.put("elasticsearch." + IndexedRepository.class.getName() + ".findAll.enabled", true);
		readAll();
		// Only findAll goes to search. findByIds reaches the DAO as a get, query as
		// queryByQueryFilter, and queryByKey under its key byName.
		assertEquals(Arrays.asList("es:users,users,UserPo,UserPo-settings,findAll", "findPaged", "get", "queryByQueryFilter", "byName"), CALLS);

		CALLS.clear();
		// With the main switch off, the default switch set to true has no effect and all five
		// reads use the DAO.
		PROPS.put("com.lc.db.elasticsearch.enabled", false);
		PROPS.put("elasticsearch.default.enabled", true);
		readAll();
		assertEquals(Arrays.asList("findAll", "findPaged", "get", "queryByQueryFilter", "byName"), CALLS);
	}
}

/*
 * Every context and test shares the static PROPS, TABLE and CALLS, so reset must run before each
 * test. UserDao and UserQueryDao log each call by name in CALLS, which lets tests count reads.
 * Only the user PO, domain and repository classes are defined here; start registers the DAOs plus
 * whatever beans the caller passes.
 */
package com.lc.ibps.base.framework;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.persistence.dao.AbstractDao;
import com.lc.ibps.base.framework.persistence.dao.AbstractQueryDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.framework.validation.IValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The calling application's side: properties, a PO, an in-memory DAO and query DAO, a domain and
 * a repository, joined through the library's Spring configuration.
 */
public class Fixture {

	/**
	 * Wrapped by the context's first property source, so puts made after start are seen by later
	 * property lookups.
	 */
	public static final Map<String, Object> PROPS = new HashMap<>();
	/** The table; the DAOs store and hand out copies, as a database would. */
	public static final Map<String, UserPo> TABLE = new TreeMap<>();
	/** What the DAOs were asked, in order. */
	public static final List<String> CALLS = new ArrayList<>();

	/**
	 * The caller's classes are registered after the XML and before refresh; a repository and,
	 * where needed, a tenant context are passed this way.
	 */
	public static GenericXmlApplicationContext start(Class<?>... beans) {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// addFirst gives PROPS precedence over every other property source.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", PROPS));
		context.load("classpath:base-framework-context.xml");
		context.registerBean(UserDao.class);
		context.registerBean(UserQueryDao.class);
		for (Class<?> bean : beans) {
			context.registerBean(bean);
		}
		context.refresh();
		return context;
	}

	/** Empties table, calls and the user cache, and sets the properties: key, value, key, value... */
	public static void reset(Object... keyValues) {
		TABLE.clear();
		CALLS.clear();
		PROPS.clear();
		// Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, and a
		// non-String key throws ClassCastException. For example, reset("cache.enabled", true)
		// leaves exactly that one entry.
		for (int i = 0; i < keyValues.length; i += 2) {
			PROPS.put((String) keyValues[i], keyValues[i + 1]);
		}
		// The cache channel is static and outlives contexts, so the user region is cleared as
		// well.
		J2CacheUtil.getChannel().clear("user");
	}

	public static long reads() {
		// Counts only single-row get calls; the list queries log other names.
		return CALLS.stream().filter("get"::equals).count();
	}

	/**
	 * Serializable through AbstractPo, which lets the DAOs copy it with BeanUtils.copy.
	 */
	public static class UserPo extends AbstractPo<String> {
		private static final long serialVersionUID = 1L;
		private String name;

		public UserPo() {
		}

		public UserPo(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class UserDao extends AbstractDao<String, UserPo> {
		@Override
		public void create(UserPo entity) {
			CALLS.add("create");
			// The copy keeps TABLE apart from the caller's object. TreeMap rejects a null id with
			// NullPointerException.
			TABLE.put(entity.getId(), BeanUtils.copy(entity));
		}

		@Override
		public void update(UserPo entity) {
			CALLS.add("update");
			TABLE.put(entity.getId(), BeanUtils.copy(entity));
		}

		@Override
		public void delete(String id) {
			CALLS.add("delete");
			TABLE.remove(id);
		}

		@Override
		public void createMybatisBatch(List<UserPo> entityList) {
			CALLS.add("createBatch");
			// One log entry covers the whole batch, whatever its size.
			entityList.forEach(p -> TABLE.put(p.getId(), BeanUtils.copy(p)));
		}

		@Override
		public void updateMybatisBatch(List<UserPo> entityList) {
			CALLS.add("updateBatch");
			entityList.forEach(p -> TABLE.put(p.getId(), BeanUtils.copy(p)));
		}

		/** Sets every row named in the "ids" param to the "name" param. */
		@Override
		@SuppressWarnings("unchecked")
		public void updateByKey(String key, Object params) {
			// The statement key is part of the log entry, so tests can tell which statement ran.
			CALLS.add("updateByKey:" + key);
			// Params must be a Map holding an "ids" list and a "name". Rows are renamed in place,
			// and an id missing from TABLE throws NullPointerException.
			Map<String, Object> map = (Map<String, Object>) params;
			((List<String>) map.get("ids")).forEach(id -> TABLE.get(id).setName((String) map.get("name")));
		}

		@Override
		@SuppressWarnings("unchecked")
		public void deleteByKey(String key, Object params) {
			// Ids not present in TABLE are skipped by remove.
			CALLS.add("deleteByKey:" + key);
			((List<String>) ((Map<String, Object>) params).get("ids")).forEach(TABLE::remove);
		}

		@Override
		public IValidator uniquePropertyValidator() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void createJdbcBatch(List<UserPo> entityList) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void createByKey(String key, Object params) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void updateJdbcBatch(List<UserPo> entityList) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteByIds(String... ids) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Statements whose key starts with "ids", and the *Ids* methods, give rows that hold only the
	 * id; the others give whole rows. queryByQueryFilter(QueryFilter) gives null on an empty table.
	 */
	public static class UserQueryDao extends AbstractQueryDao<String, UserPo> {
		/**
		 * Logs the call name and returns every row in id order, since TABLE is a TreeMap. Id-only
		 * rows carry a null name; full rows are copies.
		 */
		private List<UserPo> rows(String call, boolean idsOnly) {
			CALLS.add(call);
			return TABLE.values().stream().map(p -> idsOnly ? new UserPo(p.getId(), null) : BeanUtils.copy(p)).collect(Collectors.toList());
		}

		@Override
		public UserPo get(String id) {
			CALLS.add("get");
			// For a missing id TABLE.get gives null, and the cache tests treat the result as a
			// missing row.
			return BeanUtils.copy(TABLE.get(id));
		}

		@Override
		public Integer countAll() {
			return TABLE.size();
		}

		@Override
		public List<UserPo> findAll() {
			return rows("findAll", false);
		}

		@Override
		public List<UserPo> findPaged(Page page) {
			return rows("findPaged", false);
		}

		@Override
		public List<UserPo> findIdsPaged(Object params, Page page) {
			return rows("findIdsPaged", true);
		}

		@Override
		public List<UserPo> queryAll() {
			return rows("queryAll", false);
		}

		@Override
		public List<UserPo> queryByQueryFilter(QueryFilter queryFilter) {
			return TABLE.isEmpty() ? null : rows("queryByQueryFilter", false);
		}

		@Override
		public List<UserPo> queryByQueryFilter(String sqlKey, QueryFilter queryFilter) {
			// Example: key idsByName gives id-only rows and byName gives whole rows; either way
			// the key itself is logged.
			return rows(sqlKey, sqlKey.startsWith("ids"));
		}

		@Override
		public List<UserPo> queryIdsByQueryFilter(QueryFilter queryFilter) {
			return rows("queryIdsByQueryFilter", true);
		}

		@Override
		public List<UserPo> findByKey(String sqlKey, Object params) {
			return rows(sqlKey, sqlKey.startsWith("ids"));
		}
	}

	public static class UserDomain extends AbstractDomain<String, UserPo> {
		private static final long serialVersionUID = 1L;
		/** The id that fillData saw. */
		public String filledId;
		/** Run by init(), that is on every setData. */
		public static Consumer<UserPo> onInit = data -> {
		};

		/**
		 * Public so tests can build domains with null DAOs, as the key tests do.
		 */
		public UserDomain(UserDao dao, UserQueryDao queryDao) {
			setDao(dao);
			setQueryDao(queryDao);
		}

		@Override
		protected void init() {
			// onInit is static and shared, and reset does not restore it, so a test that replaces
			// it should put it back.
			onInit.accept(getData());
		}

		@Override
		protected void fillData(UserPo p) {
			filledId = p.getId();
		}

		@Override
		public String getInternalCacheName() {
			return "user";
		}
	}

	/**
	 * The fields are public so tests can reach the injected DAOs and read internalLoads.
	 */
	public static class UserRepository extends AbstractRepository<String, UserPo, UserDomain> {
		@Resource
		public UserDao userDao;
		@Resource
		public UserQueryDao userQueryDao;
		/** How often getInternal loaded a row's internal data. */
		public int internalLoads;

		@Override
		public UserDomain newInstance() {
			return new UserDomain(userDao, userQueryDao);
		}

		@Override
		public UserDomain newInstance(UserPo po) {
			UserDomain domain = newInstance();
			domain.setData(po);
			return domain;
		}

		@Override
		public void getInternal(UserPo p) {
			// Fixture.reset does not clear this counter.
			internalLoads++;
		}

		@Override
		protected Class<UserPo> getPoClass() {
			return UserPo.class;
		}

		@Override
		protected IQueryDao<String, UserPo> getQueryDao() {
			return userQueryDao;
		}

		@Override
		public String getInternalCacheName() {
			// Same name as UserDomain's, and the region that reset and the cache tests clear.
			return "user";
		}
	}
}

/*
 * Starts a Spring context from the framework's XML configuration with cache.enabled set to true,
 * registers an in-memory DAO, query DAO and repository for a user PO, and runs saves, reads, an
 * update and a delete against the static TABLE map. Both DAOs share TABLE and store and hand out
 * serialized copies. The query DAO counts its get calls in daoReads, so main can show whether a
 * repository read reached it. Writes go through a UserDomain made by the repository, and reads go
 * through the repository itself. The last step feeds a sample JSON response to ResponseParserUtil.
 */
package com.lc.ibps.example;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.persistence.dao.AbstractDao;
import com.lc.ibps.base.framework.persistence.dao.AbstractQueryDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.base.framework.response.ResponseParserUtil;
import com.lc.ibps.base.framework.response.parser.IbpsResponseParser;
import com.lc.ibps.base.framework.validation.IValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * <pre>
 * 描述：示例应用：导入基础框架配置并开启缓存，通过领域对象写入、通过仓库读取一个内存表
 * </pre>
 */
public class Example {

	/** 内存表，存放副本，如同数据库 */
	static final Map<String, UserPo> TABLE = new ConcurrentHashMap<>();
	/**
	 * Incremented on each UserQueryDao.get call. main compares it before and after a repository
	 * read, so a difference of 0 means the read never reached the DAO.
	 */
	static int daoReads;

	public static void main(String[] args) {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// addFirst gives this source precedence over every other property source.
		// J2CacheUtil.isCaching reads cache.enabled and falls back to false when it is unset.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example", Collections.singletonMap("cache.enabled", "true")));
		context.load("classpath:base-framework-context.xml");
		// UserRepository's @Resource fields name the two DAO types, so all three classes are
		// registered after the XML is loaded and before refresh builds the beans.
		context.registerBean(UserDao.class);
		context.registerBean(UserQueryDao.class);
		context.registerBean(UserRepository.class);
		context.refresh();
		UserRepository repository = context.getBean(UserRepository.class);

		// Each write uses a fresh domain from the repository, and the domain is wired to the same
		// two DAO beans.
		UserDomain domain = repository.newInstance();
		domain.save(new UserPo(null, "Alice"));
		// The PO was given a null id, so the id used for later reads is taken from the domain
		// after save rather than from the PO.
		String aliceId = domain.getId();
		domain = repository.newInstance();
		domain.save(new UserPo("u2", "Bob"));
		System.out.println("saved: " + TABLE.values());

		// The same before/after pattern brackets each get. Read 1 is expected to cost one DAO
		// call, and read 2 none when caching is on.
		int before = daoReads;
		UserPo first = repository.get(aliceId);
		System.out.println("read 1: " + first + ", DAO reads " + (daoReads - before));
		before = daoReads;
		UserPo second = repository.get(aliceId);
		System.out.println("read 2: " + second + ", DAO reads " + (daoReads - before) + (daoReads == before ? " (from cache)" : ""));

		// TABLE keeps its own copies, so renaming second leaves the stored row unchanged until
		// save writes it back.
		second.setName("Alice Smith");
		repository.newInstance().save(second);
		System.out.println("updated: read again gives " + repository.get(aliceId));

		// After the delete, get for u2 is printed next to the remaining table contents.
		repository.newInstance().delete("u2");
		System.out.println("deleted u2: get gives " + repository.get("u2") + ", table " + TABLE.values());

		// Sample response in the shape the parser is given: a state, a cause, and data holding
		// dataResult rows plus a pageResult with page, limit and totalCount.
		String response = "{\"state\":200,\"cause\":null,\"data\":{\"dataResult\":[{\"id\":\"7\",\"name\":\"Carol\"}],"
				+ "\"pageResult\":{\"page\":1,\"limit\":10,\"totalCount\":1}}}";
		// ResponseParserUtil takes the parser by its class name as a string.
		String parser = IbpsResponseParser.class.getName();
		System.out.println("response success: " + ResponseParserUtil.isSuccess(parser, response)
				+ ", rows: " + ResponseParserUtil.analysisForList(parser, response));
		context.close();
	}

	/**
	 * The id is the protected field inherited from AbstractPo. PO extends Serializable, which lets
	 * BeanUtils.copy clone instances through serialization.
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

		@Override
		public String toString() {
			// Prints as id=name, for example u2=Bob, in the console output.
			return id + "=" + name;
		}
	}

	/**
	 * Writes into TABLE. create and update are the same put, so updating an absent id inserts it,
	 * and the batch variants loop over the single-row methods.
	 */
	public static class UserDao extends AbstractDao<String, UserPo> {
		@Override
		public void create(UserPo entity) {
			// Storing a copy keeps later changes to the caller's object out of TABLE.
			// ConcurrentHashMap rejects a null key, so the entity must already have an id when
			// this runs.
			TABLE.put(entity.getId(), BeanUtils.copy(entity));
		}

		@Override
		public void update(UserPo entity) {
			TABLE.put(entity.getId(), BeanUtils.copy(entity));
		}

		@Override
		public void delete(String id) {
			TABLE.remove(id);
		}

		@Override
		public IValidator uniquePropertyValidator() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void createMybatisBatch(List<UserPo> entityList) {
			// Each batch entry goes through create one by one, so each element needs a non-null
			// id.
			entityList.forEach(this::create);
		}

		@Override
		public void createJdbcBatch(List<UserPo> entityList) {
			entityList.forEach(this::create);
		}

		@Override
		public void createByKey(String key, Object params) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void updateJdbcBatch(List<UserPo> entityList) {
			entityList.forEach(this::update);
		}

		@Override
		public void updateMybatisBatch(List<UserPo> entityList) {
			entityList.forEach(this::update);
		}

		@Override
		public void updateByKey(String key, Object params) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteByIds(String... ids) {
			// Removing an id that is not present leaves TABLE unchanged.
			for (String id : ids) {
				delete(id);
			}
		}

		@Override
		public void deleteByKey(String key, Object params) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Reads from TABLE. get counts calls and returns copies. Every list method ignores its page,
	 * filter, key and params and returns all rows.
	 */
	public static class UserQueryDao extends AbstractQueryDao<String, UserPo> {
		@Override
		public UserPo get(String id) {
			daoReads++;
			UserPo po = TABLE.get(id);
			// Returns null for an absent id and otherwise a fresh copy, so callers cannot change
			// the stored row.
			return po == null ? null : BeanUtils.copy(po);
		}

		@Override
		public Integer countAll() {
			return TABLE.size();
		}

		@Override
		public List<UserPo> findAll() {
			// The new list holds the stored instances themselves, not copies as get returns.
			return new ArrayList<>(TABLE.values());
		}

		/**
		 * Paging is not applied; every row comes back.
		 */
		@Override
		public List<UserPo> findPaged(Page page) {
			return findAll();
		}

		@Override
		public List<UserPo> findIdsPaged(Object params, Page page) {
			return findAll();
		}

		@Override
		public List<UserPo> queryAll() {
			return findAll();
		}

		@Override
		public List<UserPo> queryByQueryFilter(QueryFilter queryFilter) {
			return findAll();
		}

		@Override
		public List<UserPo> queryByQueryFilter(String sqlKey, QueryFilter queryFilter) {
			return findAll();
		}

		@Override
		public List<UserPo> queryIdsByQueryFilter(QueryFilter queryFilter) {
			return findAll();
		}

		@Override
		public List<UserPo> findByKey(String sqlKey, Object params) {
			return findAll();
		}
	}

	/**
	 * Built only by UserRepository.newInstance in this file, which passes in the two injected
	 * DAOs.
	 */
	public static class UserDomain extends AbstractDomain<String, UserPo> {
		private static final long serialVersionUID = 1L;

		UserDomain(UserDao dao, UserQueryDao queryDao) {
			setDao(dao);
			setQueryDao(queryDao);
		}

		@Override
		protected void init() {
		}

		@Override
		public String getInternalCacheName() {
			// Same cache name as UserRepository.getInternalCacheName returns.
			return "user";
		}
	}

	/**
	 * Hands out UserDomain objects for writes and serves reads through getQueryDao, which returns
	 * the injected query DAO.
	 */
	public static class UserRepository extends AbstractRepository<String, UserPo, UserDomain> {
		@Resource
		private UserDao userDao;
		@Resource
		private UserQueryDao userQueryDao;

		@Override
		public UserDomain newInstance() {
			return new UserDomain(userDao, userQueryDao);
		}

		@Override
		public UserDomain newInstance(UserPo po) {
			// Builds a wired domain first, then attaches the PO through setData.
			UserDomain domain = newInstance();
			domain.setData(po);
			return domain;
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
			return "user";
		}
	}
}

/*
 * Implements the repository contract on top of a query DAO supplied by each subclass, sending
 * reads to an Elasticsearch service when a per-method property allows it, otherwise to the DAO,
 * with an optional cache in between. get is the central single-record path: cached list queries
 * fetch rows from a DAO query and then rebuild each one through transferPoList, which calls get
 * per row. Four inheritable thread-local flags (skip internal data, skip cache, build internal,
 * for update) change how calls behave on the current thread and threads it starts; a caller sets a
 * flag before the calls and removes it afterwards. Helpers at the end assemble a flat list of
 * TreeType rows into nested trees by depth.
 */
package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.helper.MapBuilder;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.persistence.entity.TreeType;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.CacheObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：实体操作领域模型基类
 * </pre>
 */
public abstract class AbstractRepository<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>> implements IRepository<PK, P, D> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractRepository.class);
	/**
	 * ES服务
	 */
	private IbpsElasticsearchRepository ibpsElasticsearchRepository = AppUtil.getBean(IbpsElasticsearchRepository.class);
	/**
	 * 缓存对象
	 */
	private CacheChannel cache;
	/**
	 * Each flag counts as set when it holds any non-blank value; the setters store "0" and the
	 * removers clear it. Being inheritable, a value set here is also seen by threads created
	 * afterwards, so a caller that forgets the remove call leaves the behaviour on for later work
	 * on that thread.
	 */
	private ThreadLocal<String> internal = new InheritableThreadLocal<String>();
	private ThreadLocal<String> skipCache = new InheritableThreadLocal<String>();
	private ThreadLocal<String> buildInternal = new InheritableThreadLocal<String>();
	private ThreadLocal<String> forUpdate = new InheritableThreadLocal<String>();

	/**
	 * @deprecated 已经废弃
	 */
	@Deprecated
	public Logger getLogger() {
		return logger;
	}

	@Override
	public CacheChannel getCache() {
		// Fetched on the first call and kept in the field, so later calls reuse the same channel.
		if (BeanUtils.isEmpty(cache)) {
			cache = J2CacheUtil.getChannel();
		}
		return cache;
	}

	/**
	 * Returns a new MapBuilder on every call, so callers never share builder state.
	 */
	public MapBuilder b() {
		return new MapBuilder();
	}

	@Override
	public Boolean isSkipInternal() {
		return StringUtil.isNotBlank(internal.get());
	}

	@Override
	public void setSkipInternal() {
		internal.set("0");
	}

	@Override
	public void removeSkipInternal() {
		internal.remove();
	}

	@Override
	public Boolean isSkipCache() {
		return StringUtil.isNotBlank(skipCache.get());
	}

	@Override
	public void setSkipCache() {
		skipCache.set("0");
	}

	@Override
	public void removeSkipCache() {
		skipCache.remove();
	}

	@Override
	public Boolean isForUpdate() {
		return StringUtil.isNotBlank(forUpdate.get());
	}

	@Override
	public void setForUpdate() {
		forUpdate.set("0");
	}

	@Override
	public void removeForUpdate() {
		forUpdate.remove();
	}

	@Override
	public Boolean isBuildInternal() {
		return StringUtil.isNotBlank(buildInternal.get());
	}

	@Override
	public void setBuildInternal() {
		buildInternal.set("0");
	}

	@Override
	public void removeBuildInternal() {
		buildInternal.remove();
	}
	/**
	 * 实例化，创建ES所需的索引属性
	 */
	@Override
	public Map<String, String> createFieldAttributeSetting() {
		// Uses the concrete PO class from the subclass; every Elasticsearch-routed query below
		// calls this again rather than keeping the result.
		return ibpsElasticsearchRepository.createFieldAttributeSetting(getPoClass());
	}

	/**
	 * 获取PO实体的Class，用于创建ES所需的索引属性
	 * @return
	 */
	protected abstract Class<P> getPoClass();


	/**
	 * 按主键加载。
	 */
	@Override
	public D load(PK id) {
		// 取出持久对象
		P po = get(id);
		// Returns null when no record exists; otherwise the domain object is built around the
		// loaded PO through newInstance.
		if (po != null) {
			// 转为领域对象D
			return newInstance(po);
		}
		return null;
	}

	/**
	 * 取得所有条数。
	 * 
	 * @return
	 */
	@Override
	public Integer countAll() {
		// Always counts through the DAO, with no Elasticsearch or cache branch.
		return getQueryDao().countAll();
	}

	/**
	 * 查找所有的对象记录列表。
	 * 
	 * @return 返回全部对象记录列表
	 */
	@Override
	public List<P> findAll() {
		//**********es**********
		if (isElasticsearchOpenning("findAll")) {
			// The method name passed to isElasticsearchOpenning becomes part of the property key,
			// here elasticsearch.<class>.findAll.enabled.
			return ibpsElasticsearchRepository.findAll(getElasticsearchIndex(), getElasticsearchType(), getPoClass(), createFieldAttributeSetting(), "findAll");
		}
		//*************************
		return getQueryDao().findAll();
	}

	/**
	 * 分页默认实现，在查询语句当前实现，无需在取一次数据
	 * 可根据需要自行覆盖
	 */
	@Override
	public List<P> findPaged(Page page) {
		//**********es**********
		if (isElasticsearchOpenning("findPaged")) {
			return ibpsElasticsearchRepository.findPaged(getElasticsearchIndex(), getElasticsearchType(), page, getPoClass(), createFieldAttributeSetting(), "findPaged");
		}
		//*************************
		if (isCacheOpenning()) {
			// Each row from findIdsPaged is swapped for the result of get(row id) by
			// transferPoList, so full rows can come from the cache; a row get cannot find is kept
			// as the DAO returned it.
			List<P> ids = getQueryDao().findIdsPaged(null, page);
			List<P> datas = transferPoList(ids);
			// An empty result becomes an immutable empty list, so callers must not add to it.
			if (BeanUtils.isEmpty(datas)) {
				return Collections.emptyList();
			}
			return datas;
		}
		// Without caching the DAO returns full rows directly, and no internal data is loaded on
		// this path.
		return getQueryDao().findPaged(page);
	}

	@Override
	public List<P> findByIds(List<PK> ids) {
		//**********es**********
		if (isElasticsearchOpenning("findByIds")) {
			// The Elasticsearch branch bypasses the per-id get calls and their cache handling.
			return ibpsElasticsearchRepository.findByIds(getElasticsearchIndex(), getElasticsearchType(), ids, getPoClass(), createFieldAttributeSetting(), "findByIds");
		}
		//*************************
		List<P> datas = new ArrayList<P>();
		// ids must not be null; each id goes through get, so each one may be served from the cache
		// or the DAO, and ids with no record are left out of the result.
		for (PK pk : ids) {
			P p = get(pk);
			if (p == null) {
				continue;
			}
			datas.add(p);
		}
		buildInternal(datas);
		return datas;
	}
	/**
	 * 内置建立代理
	 * @param list
	 */
	@Override
	public void buildInternal(List<P> list) {
		// Overrides the interface default so the buildInternalList hook runs only while the
		// build-internal flag is set on this thread.
		if (!isBuildInternal()) {
			return;
		}
		buildInternalList(list);
	}

	/**
	 * 返回具体的PO实体代理
	 * 根据实现进行代理，如果列表中有PO内嵌的子表需要进行代理
	 * @param list
	 */
	protected void buildInternalList(List<P> list) {

	}

	/**
	 * 根据主键获取持久对象。
	 * 
	 * @param id
	 *            主键
	 * @return
	 */
	@Override
	public P get(PK id) {
		if (!isSkipCache() && isCacheOpenning()) {
			getLogger().trace("<==Caching==> Getting <{}> data from cache...", id);
			// Looks up the entry under the repository's cache name, keyed by the id converted with
			// getPKString.
			CacheObject cacheObject = getCache().get(getCacheName(), getPKString(id), isCacheNullObject());
			// Unchecked cast: the cache entry under this name must hold the PO type, or a
			// ClassCastException appears at the caller.
			P p = (P) cacheObject.getValue();
			if (p != null) {
				getLogger().trace("<==Caching==> Return <{}> data from cache level <{}> of po {}.", id, cacheObject.getLevel(), p);
				//加载内置表
				if (!isSkipInternal()) {
					// Internal data is loaded onto the cached object on every hit, not only when
					// it is first cached.
					getInternal(p);
				}
				// With for-update handling enabled, a caller that set the for-update flag gets a
				// copy while others get the cached instance itself; with it disabled every caller
				// gets a copy, so edits to the returned object never touch the cached one.
				if (isForUpdateOpenning()) {
					if (isForUpdate()) {
						return BeanUtils.copy(p);
					}
					return p;
				}
				return BeanUtils.copy(p);
			}
		}
		// Reached on a cache miss, or when the cache is skipped or off.
		P p = getQueryDao().get(id);
		//加载内置表
		if (!isSkipInternal()) {
			// p is null when no row exists, so getInternal implementations must accept null.
			getInternal(p);
		}

		if (!isSkipCache() && isCacheOpenning()) {
			// The DAO result is handed to caching even when it is null.
			caching(id, p);
			if (isForUpdateOpenning()) {
				if (isForUpdate()) {
					// Same copy rules as the cache-hit branch, with a null result passed through
					// unchanged.
					return p == null ? null : BeanUtils.copy(p);
				}
				return p;
			}
			return p == null ? null : BeanUtils.copy(p);
		}
		// With the cache skipped or off, the DAO object is returned as is, without copying.
		return p;
	}

	/**
	 * 查询所有
	 */
	@Override
	public List<P> queryAll() {
		// Always reads through the DAO, with no Elasticsearch or cache branch.
		return getQueryDao().queryAll();
	}

	/**
	 * 按QueryFilter查询。
	 * 
	 * @param queryFilter
	 *            查询对象QueryFilter
	 * @return
	 */
	@Override
	public List<P> query(QueryFilter queryFilter) {
		//**********es**********
		if (isElasticsearchOpenning("query")) {
			return ibpsElasticsearchRepository.query(getElasticsearchIndex(), getElasticsearchType(), queryFilter, getPoClass(), createFieldAttributeSetting(), "query");
		}
		//*************************
		if (isCacheOpenning() && isCacheListOpenning()) {
			List<P> result = getQueryDao().queryIdsByQueryFilter(queryFilter);
			return transferPoList(result);
		}
		List<P> result = getQueryDao().queryByQueryFilter(queryFilter);
		//加载内置数据
		loadInternalList(result);
		// A null result becomes an empty PageList; with a page of number 3 and size 20 it carries
		// PageResult(3, 20, 0).
		if (result == null) {
			if (queryFilter.getPage() == null) {
				return new PageList<P>();
			}
			return new PageList<P>(new PageResult(queryFilter.getPage().getPageNo(), queryFilter.getPage().getPageSize(), 0));
		}
		return result;
	}

	/**
	 * 按KEY和QueryFilter 进行查询。
	 * 
	 * @param originSqlKey
	 *            原始查询的sqlid
	 * @param cacheSqlKey
	 *            缓存开启时查询的sqlid
	 * @param queryFilter
	 *            查询对象QueryFilter
	 * @return
	 */
	@Override
	public List<P> queryByKey(final String originSqlKey, final String cacheSqlKey, QueryFilter queryFilter) {
		//**********es**********
		if (isElasticsearchOpenning(originSqlKey)) {
			// Routing is keyed by originSqlKey, so the property is
			// elasticsearch.<class>.<originSqlKey>.enabled.
			return ibpsElasticsearchRepository.query(getElasticsearchIndex(), getElasticsearchType(), queryFilter, getPoClass(), createFieldAttributeSetting(), originSqlKey);
		}
		//*************************
		if (isCacheOpenning() && isCacheListOpenning()) {
			// With no cache query key the original query is used, with its internal data loaded,
			// even though list caching is on.
			if (StringUtil.isBlank(cacheSqlKey)) {
				getLogger().warn("Cache Sql Key is null.");
				List<P> result = getQueryDao().queryByQueryFilter(originSqlKey, queryFilter);
				loadInternalList(result);
				if (BeanUtils.isEmpty(result)) {
					return Collections.emptyList();
				}
				return result;
			} else {
				// Rows from the cache query are swapped for full objects through transferPoList.
				List<P> result = getQueryDao().queryByQueryFilter(cacheSqlKey, queryFilter);
				List<P> datas = transferPoList(result);
				if (BeanUtils.isEmpty(datas)) {
					return Collections.emptyList();
				}
				return datas;
			}
		} else {
			List<P> result = getQueryDao().queryByQueryFilter(originSqlKey, queryFilter);
			loadInternalList(result);
			if (BeanUtils.isEmpty(result)) {
				return Collections.emptyList();
			}
			return result;
		}
	}

	/**
	 * 按照sqlKey查询，查询时会转换PO
	 * @param originSqlKey
	 * @param cacheSqlKey
	 * @param param
	 * @return
	 */
	@Override
	public List<P> findByKey(final String originSqlKey, final String cacheSqlKey, Object param) {
		// Same branching as queryByKey but with no Elasticsearch branch.
		if (isCacheOpenning() && isCacheListOpenning()) {
			if (StringUtil.isBlank(cacheSqlKey)) {
				getLogger().warn("Cache Sql Key is null.");
				List<P> result = getQueryDao().findByKey(originSqlKey, param);
				loadInternalList(result);
				if (BeanUtils.isEmpty(result)) {
					return Collections.emptyList();
				}
				return result;
			} else {
				List<P> result = getQueryDao().findByKey(cacheSqlKey, param);
				List<P> datas = transferPoList(result);
				if (BeanUtils.isEmpty(datas)) {
					return Collections.emptyList();
				}
				return datas;
			}
		} else {
			List<P> result = getQueryDao().findByKey(originSqlKey, param);
			loadInternalList(result);
			if (BeanUtils.isEmpty(result)) {
				return Collections.emptyList();
			}
			return result;
		}
	}
	@Override
	public List<P> find() {
		// Goes through findAll, so the Elasticsearch switch for "findAll" applies here too.
		return findAll();
	}

	protected abstract IQueryDao<PK, P> getQueryDao();

	/**
	 * 将 po 转换为树结构
	 * @param pos
	 * @return
	 */
	protected List<P> convertToTree(List<P> pos) {
		// For an empty list getMaxDepth returns 1 and the result is empty; if the first row is not
		// a TreeType it returns 0 and the result is also empty.
		Integer maxDepth = getMaxDepth(pos);
		return convertToTree(pos, maxDepth);
	}

	/**
	 * Builds the tree one level per pass: in pass i each depth-i node is attached under a
	 * depth-(i-1) node already placed whose id equals its parentId. Example: A (depth 1), B (depth
	 * 2, parent A), C (depth 3, parent B) gives maxDepth 3; pass 1 makes A a root, pass 2 adds B
	 * under A, pass 3 adds C under B. A node whose parent was never placed is left out.
	 */
	private List<P> convertToTree(List<P> pos, Integer maxDepth) {
		List<P> tree = new ArrayList<P>();
		List<P> tempList = new ArrayList<P>();
		for (int i = 1; i <= maxDepth; i++) {
			for (P po : pos) {
				// Ends this pass at the first row that is not a TreeType; rows after it are not
				// examined in this pass.
				if (!(po instanceof TreeType)) {
					break;
				}
				TreeType<?> tPo = (TreeType<?>) po;
				if (tPo.getDepth() == i) {
					if (i == 1) { //1级节点就是"根节点"
						tree.add(po);
						tempList.add(po);
						continue;
					}

					P tempPo = null;
					for (P inPo : tempList) {
						TreeType<P> tInPo = (TreeType<P>) inPo;
						// Nodes below depth 1 must have a non-null parentId, since equals is
						// called on it.
						if (tInPo.getDepth() == i - 1 && tPo.getParentId().equals(tInPo.getId())) {
							tInPo.addSub(po);
							tempPo = po;
						}
					}
					// A placed node is recorded so that nodes one level deeper can find it as a
					// parent.
					if (tempPo != null) {
						tempList.add(tempPo);
					}
				}
			}
		}
		return tree;
	}

	/**
	 * 得到所有PO中的最大节点深度
	 * @param pos
	 * @return
	 */
	protected Integer getMaxDepth(List<P> pos) {
		// Starts at 1, so an empty list gives 1; any non-TreeType row resets it to 0 and stops the
		// scan.
		Integer maxDepth = 1;
		for (int i = 0; i < pos.size(); i++) {
			P po = pos.get(i);
			if (!(po instanceof TreeType)) {
				maxDepth = 0;
				break;
			}
			TreeType<?> treeType = (TreeType<?>) po;
			if (treeType.getDepth() > maxDepth) {
				maxDepth = treeType.getDepth();
			}
		}
		return maxDepth;
	}

}

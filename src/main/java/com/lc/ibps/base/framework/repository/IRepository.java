/*
 * Defines the repository contract along with default behaviour: switch checks that read
 * application properties to turn on list caching and Elasticsearch per repository class or per
 * method, per-call thread flags whose defaults all return false, and helpers that turn query rows
 * into full objects through get. transferPoList and loadInternalList both end with buildInternal,
 * so the build-internal flag applies to every list they handle. The default getInternal and
 * buildInternal do nothing, and implementations override them to take effect.
 */
package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.utils.ElasticsearchPropertyUtil;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：数据仓库模型，主要作用实现于单模型对象实体的DAO层
 * </pre>
 */
public interface IRepository<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>> extends IBase<PK, P> {

	/**
	 * Interface fields are implicitly static and final, so every implementation shares this one
	 * logger.
	 */
	Logger logger = LoggerFactory.getLogger(IRepository.class);

	/**
	 * 设置索引属性
	 * @return
	 */
	default Map<String, String> createFieldAttributeSetting(){
		// Returns an empty map by default; an override can supply real field settings.
		return new HashMap<>();
	}

	/* ********************************《up》缓存服务**********************************/
	/**
	 * 缓存查询List专用
	 * @return boolean
	 */
	default boolean isCacheListOpenning() {
		// Without an internal cache name, list caching stays off whatever the properties say.
		if (StringUtil.isBlank(getInternalCacheName())) {
			return false;
		}

		boolean isCacheOpenning = false;
		// The key uses the runtime class of the implementing object. Example: with J2Cache on and
		// cache.default.list.enabled=true, a repository com.x.FooRepository is on unless
		// cache.com.x.FooRepository.list.enabled is set to false; with J2Cache off the result is
		// false.
		if (J2CacheUtil.isCaching()) {
			String defaultPropertyKey = "cache.default.list.enabled";
			boolean isCacheOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, false);

			String propertyKey = "cache." + this.getClass().getName() + ".list.enabled";
			isCacheOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isCacheOpenningDefault);

			if (logger.isDebugEnabled()) {
				logger.debug("<==Cache List==> key {} is open {}.", propertyKey, isCacheOpenning);
			}
		}

		return isCacheOpenning;
	}
	/* ********************************《up》ES服务**********************************/
	/**
	 * 是否开启全文检索服务,针对"list"方法可用
	 * 
	 * @return  boolean
	 */
	default boolean isElasticsearchOpenning() {

		// Returns false only when both index and type are blank; if either one is set, the
		// properties decide.
		if (StringUtil.isBlank(getInternalElasticsearchIndex()) && StringUtil.isBlank(getElasticsearchType())) {
			return false;
		}

		boolean isElasticsearchOpenning = false;
		if (ElasticsearchPropertyUtil.isElasticsearchEnabled()) {
			String defaultPropertyKey = "elasticsearch.default.list.enabled";
			boolean isElasticsearchOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, false);

			String propertyKey = "elasticsearch." + this.getClass().getName() + ".list.enabled";
			// Uses the list-wide keys elasticsearch.default.list.enabled and
			// elasticsearch.<class>.list.enabled, not the per-method keys.
			isElasticsearchOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isElasticsearchOpenningDefault);

			if (logger.isDebugEnabled()) {
				logger.debug("<==Elasticsearch List==> key {} is open {}.", propertyKey, isElasticsearchOpenning);
			}
		}

		return isElasticsearchOpenning;
	}

	/**
	 * 按方法开启ES
	 * @param method
	 * @return boolean
	 */
	default boolean isElasticsearchOpenning(String method) {
		if (StringUtil.isBlank(getInternalElasticsearchIndex()) && StringUtil.isBlank(getElasticsearchType())) {
			return false;
		}

		boolean isElasticsearchOpenning = false;
		if (ElasticsearchPropertyUtil.isElasticsearchEnabled()) {
			String defaultPropertyKey = "elasticsearch.default.enabled";
			boolean isElasticsearchOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, false);

			// Example: method "query" on com.x.FooRepository reads
			// elasticsearch.com.x.FooRepository.query.enabled, falling back to
			// elasticsearch.default.enabled and then to false.
			String propertyKey = "elasticsearch." + this.getClass().getName() + "." + method + ".enabled";
			isElasticsearchOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isElasticsearchOpenningDefault);

			if (logger.isDebugEnabled()) {
				logger.debug("<==Elasticsearch List==> key {} is open {}.", propertyKey, isElasticsearchOpenning);
			}
		}

		return isElasticsearchOpenning;
	}
	/* ********************************《end》ES服务**********************************/

	/* ********************************《up》TL**********************************/

	/**
	 * 是否跳过加载内置数据。
	 * 
	 * @return
	 */
	default Boolean isSkipInternal() {
		// Returns false by default; an implementation that keeps per-call state overrides this and
		// the other flag getters.
		return false;
	}

	/**
	 * 设置此次操作为跳过加载内置数据。
	 */
	void setSkipInternal();

	/**
	 * 去除跳过加载内置数据。
	 */
	void removeSkipInternal();

	/**
	 * 跳过加缓存。
	 *
	 * @return
	 */
	default Boolean isSkipCache() {
		return false;
	}

	/**
	 * 设置此次操作为跳过加缓存。
	 */
	void setSkipCache();

	/**
	 * 去除跳过加缓存。
	 */
	void removeSkipCache();

	/**
	 * 此次操作是否为更新操作
	 */
	default Boolean isForUpdate() {
		return false;
	}

	/**
	 * 设置此次操作为更新操作。
	 */
	void setForUpdate();

	/**
	 * 去除设置此次操作为更新操作。
	 */
	void removeForUpdate();

	/**
	 * 内置建立代理
	 */
	default Boolean isBuildInternal() {
		return false;
	}

	/**
	 * 设置内置加代理。
	 */
	void setBuildInternal();

	/**
	 * 去除设置内置加代理。
	 */
	void removeBuildInternal();

	default P transferPo(P p) {
		if (BeanUtils.isEmpty(p)) {
			return null;
		}
		// Reloads the row by its id through get, so get's cache and copy rules apply; the result
		// is null when no record is found.
		return get(p.getId());
	}

	default List<P> transferPoList(List<P> list) {
		List<P> result = new ArrayList<P>();
		if (BeanUtils.isEmpty(list)) {
			// A null or empty input becomes an immutable empty list.
			return Collections.emptyList();
		}
		// A PageList is changed in place and the same object is returned, so whatever paging data
		// it carries is kept.
		if (list instanceof PageList) {
			int sz = list.size();
			for (int i = 0; i < sz; i++) {
				P p = transferPo(list.get(i));
				// Falls back to the original row when get finds nothing for its id.
				list.set(i, p == null ? list.get(i) : p);
			}
			buildInternal(list);
			return list;
		}
		for (P p : list) {
			P transferred = transferPo(p);
			result.add(transferred == null ? p : transferred);
		}
		buildInternal(result);
		return result;
	}
	/* ********************************《end》TL**********************************/

	/* ********************************《up》Internal**********************************/

	/**
	 * 加载内置数据
	 * @param list
	 */
	default void loadInternalList(List<P> list) {
		// A null or empty list returns before buildInternal is reached.
		if (BeanUtils.isEmpty(list)) {
			return;
		}
		// Loads internal data row by row unless the skip flag is set; buildInternal then runs in
		// either case.
		if (!isSkipInternal()) {
			for (P p : list) {
				getInternal(p);
			}
		}
		buildInternal(list);
	}

	/**
	 * 加载内置数据，在没有实现方法前为空方法
	 * @param p
	 */
	default void getInternal(P p) {
		//nothing
	}

	/**
	 * 内置建立代理
	 * @param list
	 */
	default void buildInternal(List<P> list) {
		// Both branches end without doing anything; an implementation overrides this to act on the
		// list.
		if (!isBuildInternal()) {
			return;
		}
	}
	/* ********************************《end》Internal**********************************/


	/**
	 * 统计个数
	 * @return Integer
	 */
	Integer countAll();

	/**
	 * 按主键加载领域对象。
	 *
	 */
	D load(PK id);

	/**
	 * 更新数据时，新建数据对象
	 *
	 * @return
	 */
	D newInstance();

	/**
	 * 更新数据时，新建数据对象并载入持久对象
	 *
	 * @param po
	 * @return
	 */
	D newInstance(P po);

	/**
	 * 查找所有的对象集合。
	 *
	 * @return
	 */
	List<P> findAll();

	/**
	 * 分页默认实现，在查询语句当前实现，无需在取一次数据
	 * 可根据需要自行覆盖
	 */
	List<P> findPaged(Page page);

	/**
	 * 按照ID集合查找
	 * @param ids
	 * @return
	 */
	List<P> findByIds(List<PK> ids);

	/**
	 * 按主键加载。
	 *
	 * @param id
	 * @return
	 */
	P get(PK id);

	List<P> queryAll();

	List<P> query(QueryFilter queryFilter);

	/**
	 * When list caching is on and cacheSqlKey is not blank, the cacheSqlKey query is run and its
	 * rows are rebuilt through get; otherwise the originSqlKey query is used.
	 */
	List<P> queryByKey(String originSqlKey, String cacheSqlKey, QueryFilter queryFilter);
	/**
	 * 按照sqlKey查询
	 *
	 * @param originSqlKey
	 * @param cacheSqlKey
	 * @param param
	 * @return
	 */
	List<P> findByKey(String originSqlKey, String cacheSqlKey, Object param);

	/**
	 * 查询所有数据
	 *
	 */
	List<P> find();

}

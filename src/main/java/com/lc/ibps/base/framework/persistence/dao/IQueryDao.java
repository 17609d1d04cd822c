/*
 * Read-side DAO contract keyed by PK: a single-row get, a count, and list queries that are
 * unfiltered, paged, filtered by a QueryFilter, or named by a statement key.
 */
package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;

import java.util.List;

/**
 * 通用的数据库查询操作接口。
 */
public interface IQueryDao<PK, P> {

	P get(PK id);

	Integer countAll();

	List<P> findAll();

	List<P> findPaged(Page page);

	/**
	 * 分页查询只含主键的对象
	 */
	List<P> findIdsPaged(Object params, Page page);

	List<P> queryAll();

	List<P> queryByQueryFilter(QueryFilter queryFilter);

	/**
	 * sqlKey names the statement to run. In the test fixture, keys starting with "ids" yield rows
	 * holding only the id.
	 */
	List<P> queryByQueryFilter(String sqlKey, QueryFilter queryFilter);

	/**
	 * 查询只含主键的对象
	 */
	List<P> queryIdsByQueryFilter(QueryFilter queryFilter);

	List<P> findByKey(String sqlKey, Object params);
}

/*
 * Deprecated read-only service contract parameterised by key, PO, domain and repository types. The
 * repository type is bound to the same key, PO and domain.
 */
package com.lc.ibps.base.framework.service;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;

import java.io.Serializable;
import java.util.List;

/**
 * <pre>
 * 描述：基本只查询服务接口
 * </pre>
 */
@Deprecated
public interface IBaseQueryService<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>, R extends IRepository<PK, P, D>> {

	Integer countAll();

	/**
	 * Fetches the rows for a list of keys, complementing the single-key get.
	 */
	List<P> findByIds(List<PK> ids);

	P get(PK id);

	List<P> findAll();

	List<P> findPaged(Page page);

	List<P> queryAll();

	List<P> query(QueryFilter queryFilter);
}

/*
 * Offers read-only queries on one entity type by forwarding each call unchanged to a repository
 * that Spring injects by @Resource. Every query goes through getRepository(), so a subclass that
 * overrides it, or a call to setRepository before the first query, changes the source for all of
 * them at once.
 */
package com.lc.ibps.base.framework.service;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;

/**
 * 
 * <pre> 
 * 描述：基本只查询服务定义
 * </pre>
 */
@Deprecated
public abstract class AbstractBaseQueryService<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>, R extends IRepository<PK, P, D>> implements IBaseQueryService<PK, P, D, R>,
		Serializable {
	private static final long serialVersionUID = 8884178914249485205L;
	@Resource
	@Lazy
	protected IRepository<PK, P, D> repository;

	public IRepository<PK, P, D> getRepository() {
		return repository;
	}

	public void setRepository(IRepository<PK, P, D> repository) {
		this.repository = repository;
	}

	@Override
	public Integer countAll() {
		return getRepository().countAll();
	}

	@Override
	public List<P> findByIds(List<PK> ids) {
		return getRepository().findByIds(ids);
	}

	@Override
	public P get(PK id) {
		return getRepository().get(id);
	}

	@Override
	public List<P> findAll() {
		return getRepository().findAll();
	}

	@Override
	public List<P> findPaged(Page page) {
		return getRepository().findPaged(page);
	}

	@Override
	public List<P> queryAll() {
		return getRepository().queryAll();
	}

	@Override
	public List<P> query(QueryFilter queryFilter) {
		return getRepository().query(queryFilter);
	}

}

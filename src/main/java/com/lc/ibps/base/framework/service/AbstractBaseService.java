/*
 * Turns JSON strings into persistent objects and writes them through a domain object. save, create
 * and update each parse the JSON into the PO class taken from the subclass's generic parameters,
 * hand the result to a domain from getDomain and call the matching write. The two delete methods
 * skip parsing and pass keys straight to a domain.
 */
package com.lc.ibps.base.framework.service;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;

import java.io.Serializable;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.springframework.context.annotation.Lazy;
import org.springframework.core.GenericTypeResolver;

/**
 * 
 * <pre> 
 * 描述：基本的读写服务
 * </pre>
 */
@Deprecated
public abstract class AbstractBaseService<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>, R extends IRepository<PK, P, D>> implements IBaseService<PK, P, D, R>, Serializable {
	private static final long serialVersionUID = 6653461919665846240L;
	@Resource
	@Lazy
	protected IRepository<PK, P, D> repository;

	/**
	 * Set only through setDomain; then shared by every write on this service instance.
	 */
	protected Domain<PK, P> domain;

	/**
	 * Creates a new domain from the repository on each call when none is set, so concurrent writes
	 * do not share one.
	 */
	protected Domain<PK, P> getDomain() {
		if (BeanUtils.isEmpty(domain)) {
			return repository.newInstance();
		}
		return domain;
	}

	protected void setDomain(Domain<PK, P> domain) {
		this.domain = domain;
	}

	/**
	 * PO类型，取自子类的泛型参数P
	 */
	private Class<?> getPoClass() {
		// Works only when the subclass binds concrete type arguments, as in extends
		// AbstractBaseService<String, FooPo, FooDomain, FooRepository>. Index 1 then picks FooPo,
		// the P in <PK, P, D, R>.
		return GenericTypeResolver.resolveTypeArguments(getClass(), AbstractBaseService.class)[1];
	}

	@Override
	public void save(String jsonData) {
		// The JSON keys are copied onto matching bean properties of the PO class. The unchecked
		// cast holds only because getPoClass resolves to P.
		P po = (P) JSONObject.toBean(JSONObject.fromObject(jsonData), getPoClass());
		Domain<PK, P> domain = getDomain();
		// setData must come before save, because save writes whatever data the domain holds at
		// that moment.
		domain.setData(po);
		domain.save();
	}

	@Override
	public void create(String jsonData) {
		P po = (P) JSONObject.toBean(JSONObject.fromObject(jsonData), getPoClass());
		Domain<PK, P> domain = getDomain();
		domain.setData(po);
		domain.create();
	}

	@Override
	public void update(String jsonData) {
		P po = (P) JSONObject.toBean(JSONObject.fromObject(jsonData), getPoClass());
		Domain<PK, P> domain = getDomain();
		domain.setData(po);
		domain.update();
	}

	@Override
	public void delete(PK id) {
		getDomain().delete(id);
	}

	@Override
	public void deleteByIds(PK... ids) {
		getDomain().deleteByIds(ids);
	}
}

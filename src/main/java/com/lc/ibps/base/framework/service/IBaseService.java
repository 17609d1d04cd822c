/*
 * Deprecated write service contract that takes the record as a JSON string for save, create and
 * update, and takes keys for deletion.
 */
package com.lc.ibps.base.framework.service;

import com.lc.ibps.base.framework.domain.Domain;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;

import java.io.Serializable;

/**
 * <pre>
 * 描述：基本的读写服务接口
 * </pre>
 */
@Deprecated
public interface IBaseService<PK extends Serializable, P extends PO<PK>, D extends Domain<PK, P>, R extends IRepository<PK, P, D>> {

	void save(String jsonData);

	void create(String jsonData);

	void update(String jsonData);

	void delete(PK id);

	@SuppressWarnings("unchecked")
	void deleteByIds(PK... ids);
}

/*
 * Domain model contract: a domain holds one PO set through setData, persists it with save, create
 * or update, and removes rows by key.
 */
package com.lc.ibps.base.framework.domain;

import com.lc.ibps.base.framework.IBase;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;

/**
 * <pre>
 * 描述：领域模型接口
 * </pre>
 */
public interface Domain<PK extends Serializable, P extends PO<PK>> extends IBase<PK, P> {

	void setData(P data);

	void save();

	void create();

	void update();

	void delete(PK id);

	/**
	 * Varargs of a generic key type cause the unchecked warning, hence the suppression.
	 */
	@SuppressWarnings("unchecked")
	void deleteByIds(PK... ids);
}

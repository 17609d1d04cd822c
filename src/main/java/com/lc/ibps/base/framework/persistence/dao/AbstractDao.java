/*
 * Base for data-changing DAOs that gives subclasses a lazily resolved IdGenerator.
 */
package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;

public abstract class AbstractDao<PK extends Serializable, T extends PO<PK>> extends GenericDao implements IDao<PK, T> {

	private IdGenerator idGenerator;

	protected IdGenerator idGenerator() {
		// The bean is fetched from AppUtil on the first call and cached in the field, so later
		// calls skip the lookup.
		if (idGenerator == null) {
			idGenerator = AppUtil.getBean(IdGenerator.class);
		}

		return idGenerator;
	}
}

/*
 * Base persistent object holding its primary key in a protected field, so subclass constructors
 * can set id directly.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * <pre>
 * 描述：持久化对象基类
 * </pre>
 */
public abstract class AbstractPo<PK extends Serializable> implements PO<PK> {

	private static final long serialVersionUID = 1L;

	protected PK id;

	@Override
	public PK getId() {
		return id;
	}

	public void setId(PK id) {
		this.id = id;
	}
}

/*
 * Tree node contract: a node reports its depth, parent id and id, and collects child nodes through
 * addSub.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * <pre>
 * 描述：树形结构对象
 * </pre>
 */
public interface TreeType<T> {

	Integer getDepth();

	Serializable getParentId();

	Serializable getId();

	void addSub(T sub);
}

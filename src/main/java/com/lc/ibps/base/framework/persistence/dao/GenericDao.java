package com.lc.ibps.base.framework.persistence.dao;

/**
 * <pre>
 * 描述：DAO基类
 * </pre>
 */
public abstract class GenericDao {
}

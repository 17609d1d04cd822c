package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.base.framework.validation.IValidator;

import java.util.List;

/**
 * 通用的数据库变更操作接口。
 */
public interface IDao<PK, P> {
    /**
     * 获取唯一属性校验器
     * @return 唯一属性校验器
     */
    IValidator uniquePropertyValidator();

    /**
     * 增加实例
     * @param entity 实体对象
     */
    void create(P entity);

    /**
     * 批量插入。
     * @param entityList 实体对象列表
     */
    void createMybatisBatch(List<P> entityList);
    
    /**
     * 批量插入。
     * @param entityList 实体对象列表
     */
    void createJdbcBatch(List<P> entityList);

    /**
     * 增加实例
     * @param key 参数key
     * @param params 参数内容
     */
    void createByKey(String key, Object params);

    /**
     * 更新实例
     * @param entity 实体对象
     */
    void update(P entity);
    
    /**
     * 批量更新
     * @param entityList 实体对象列表
     */
    void updateJdbcBatch(List<P> entityList);
    
    /**
     * 批量更新
     * @param entityList 实体对象列表
     */
    void updateMybatisBatch(List<P> entityList);

    /**
     * 更新实例
     * @param key 参数key。
     * @param params 参数内容
     */
    void updateByKey(String key, Object params);

    /**
     * 删除实例
     * @param id 实例ID
     */
    void delete(PK id);

    /**
     * 删除列表
     * @param ids 实例ID
     */
    void deleteByIds(PK... ids);

    /**
     * 删除实例
     * @param key 参数key。
     * @param params 参数内容
     */
    void deleteByKey(String key, Object params);
}

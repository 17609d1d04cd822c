package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Elasticsearch 服务.
 * 
 */
public interface IbpsElasticsearchRepository {
	
	<PK extends Serializable, P extends PO<PK>> Map<String, String> createFieldAttributeSetting(Class<P> poClass);
	
	/**
	 * 全部查询
	 * 
	 * @param index
	 * @param type
	 * @param poClass
	 * @param fieldAttributeSetting
	 * @param method 
	 * @return {link List<P>}
	 */
	<PK extends Serializable, P extends PO<PK>> List<P> findAll(String index, String type, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method);
	
	/**
	 * 分页查询
	 * 
	 * @param index
	 * @param type
	 * @param page
	 * @param poClass
	 * @param fieldAttributeSetting
	 * @param method 
	 * @return {link List<P>}
	 */
	<PK extends Serializable, P extends PO<PK>> List<P> findPaged(String index, String type, Page page, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method);
	
	/**
	 * 通过ids查询
	 * 
	 * @param index
	 * @param type
	 * @param ids
	 * @param poClass
	 * @param fieldAttributeSetting
	 * @param method 
	 * @return {link List<P>}
	 */
	<PK extends Serializable, P extends PO<PK>> List<P> findByIds(String index, String type, List<PK> ids, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method);
	
	/**
	 * 查询
	 * 
	 * @param index
	 * @param type
	 * @param queryFilter
	 * @param poClass
	 * @param fieldAttributeSetting
	 * @param method 
	 * @return {link List<P>}
	 */
	<PK extends Serializable, P extends PO<PK>> List<P> query(String index, String type, QueryFilter queryFilter, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method);


	/**
	 * 按SQL key查询
	 * @param index
	 * @param type
	 * @param params
	 * @param poClass
	 * @param fieldAttributeSetting
	 * @param method
	 * @param <PK>
	 * @param <P>
	 * @return
	 */
	<PK extends Serializable, P extends PO<PK>> List<P> findByKey(String index, String type,  Object params, Class<P> poClass, Map<String, String> fieldAttributeSetting, String method);
}

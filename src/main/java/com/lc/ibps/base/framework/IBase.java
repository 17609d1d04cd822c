/*
 * Supplies default cache behaviour for persistence types keyed by PK. Configuration lookups decide
 * whether caching is on for the runtime class and whether null values may be stored. getPKString
 * builds a tenant-scoped key, which evict and caching then apply to the channel from getCache
 * under getCacheName. Implementors must provide getCache and override getInternalCacheName with a
 * non-blank name; otherwise isCacheOpenning is false and evict and caching do nothing.
 * Elasticsearch index and type names are derived the same way, with fixed fallbacks.
 */
package com.lc.ibps.base.framework;

import cn.hutool.core.util.RandomUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.Serializable;

import net.oschina.j2cache.CacheChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <pre> 
 * 描述：基础接口
 * </pre>
 */
public interface IBase<PK extends Serializable, P extends PO<PK>> {
	
	public static final Logger LOGGER = LoggerFactory.getLogger(IBase.class);
	
	/**
	 * Implementations supply the channel; evict and caching call it only after isCacheOpenning has
	 * returned true.
	 */
	CacheChannel getCache();
	
	/**
	 * 是否开启缓存
	 * 
	 */
	default boolean isCacheOpenning() {
		//缓存名称不能为空
		if(StringUtil.isBlank(getInternalCacheName())) {
			return false;
		}
		
		// Stays false unless J2CacheUtil reports caching, so neither property below is read when
		// the cache layer is off.
		boolean isCacheOpenning = false;
		if(J2CacheUtil.isCaching()) {
			// 获取默认熟悉
			String defaultPropertyKey = "cache.default.enabled";
			boolean isCacheOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, true);
			
			// 获取者类的缓存配置属性
			String propertyKey = "cache." + getClass().getName() + ".enabled";
			// The per-class key uses the runtime class: a subclass com.x.FooDomain reads
			// cache.com.x.FooDomain.enabled, falling back to cache.default.enabled, which itself
			// defaults to true.
			isCacheOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isCacheOpenningDefault);
			LOGGER.trace("<==Cache Object==> key {} is open {}.", propertyKey, isCacheOpenning);
		}
		return isCacheOpenning;
	}
	

	/**
	 * 	是否允许空对象缓存
	 */
	default boolean isCacheNullObject() {
		boolean isCacheNullObject = false;
		if(J2CacheUtil.isCaching()) {
			// 获取默认熟悉
			String defaultPropertyKey = "cache.default.null-object";
			boolean isCacheNullObjectDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, false);
			
			// 获取者类的缓存配置属性
			String propertyKey = "cache." + getClass().getName() + ".null-object";
			// Same lookup order as isCacheOpenning, but the global default is false; the result is
			// passed as the last argument of CacheChannel.set in caching.
			isCacheNullObject = AppUtil.getProperty(propertyKey, Boolean.class, isCacheNullObjectDefault);
			LOGGER.trace("<==Cache Object==> key {} is allowed null object {}.", propertyKey, isCacheNullObject);
		}
		return isCacheNullObject;
	}
	
	/**
	 * 	是否评估Update 数据缓存
	 */
	default boolean isForUpdateOpenning(){
		// 获取配置属性
		String propertyKey = "cache.for-update";
		// A single global flag with no per-class override, defaulting to false.
		return AppUtil.getProperty(propertyKey, Boolean.class, false);
	}
	
	/**
	 * 获取真正的缓存名称
	 * @return
	 */
	default String getCacheName() {
		if(StringUtil.isNotBlank(getInternalCacheName())) {
			return getInternalCacheName();
		}
		// In evict and caching this fallback is not reached, because isCacheOpenning already
		// requires a non-blank internal name.
		return "default";
	}
	
	default String getInternalCacheName() {
		return null;
	}
	
	/**
	 * 获取ES索引
	 * @return
	 */
	default String getElasticsearchIndex() {
		if(StringUtil.isNotBlank(getInternalElasticsearchIndex())) {
			return getInternalElasticsearchIndex();
		}
		// Without an override the fixed index name is used, and getElasticsearchType returns the
		// same value.
		return "ibps";
	}
	
	default String getInternalElasticsearchIndex() {
		return null;
	}
	
	/**
	 * 获取ES类型
	 * @return
	 */
	default String getElasticsearchType() {
		return getElasticsearchIndex();
	}
	
	/**
	 * 	判断是否存在此缓存，若有则清除
	 * 
	 * @param pk
	 * 			清除缓存的主键PK
	 */
	default void evict(PK pk){
		//非开启缓存情况下不进行缓存处理
		if(!isCacheOpenning()) {
			return;
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("<==Caching==> Evicting <{}> data from cache...", pk);
		}
		
		// A null or blank PK still yields a non-blank random key, so the evict call goes ahead
		// with that key.
		String cacheKey = getPKString(pk);
		if(StringUtil.isNotBlank(cacheKey)){
			getCache().evict(getCacheName(), cacheKey);
		}
	}
	
	/**
	 * 	添加Cache数据
	 * @param pk
	 * 			主键ID
	 * @param data
	 * 			缓存数据
	 */
	default void caching(PK pk, P data){
		//非开启缓存情况下不进行缓存处理
		if(!isCacheOpenning()) {
			return;
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("<==Caching==> Setting <{}> data to cache...", pk);
		}
		
		String cacheKey = getPKString(pk);
		if(StringUtil.isNotBlank(cacheKey)){
			// The null-object flag is re-read from configuration on every call.
			getCache().set(getCacheName(), cacheKey, data, isCacheNullObject());
		}
	}
	
	/**
	 * 获取命名空间
	 * @return
	 */
	default String getNameSpace() {
		return "";
	}
	
	/**
	 * 获取内更类型值
	 * @return
	 */
	default String getInternalType() {
		return "";
	}
	/**
	 * 
	 * 	生成缓存Key
	 * @param pk
	 * 			主键，为空时返回带随机数的空Key
	 * @return
	 */
	default String getPKString(PK pk){
		if(null == pk) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("PK is null, cannot to evict cache.");
			}
			// A null PK gives a tenant-prefixed key with a random int, e.g. -999.empty.key.12345,
			// rather than null.
			return getCurrentTenantId()+".empty.key."+RandomUtil.randomInt();
		}
		
		if(pk instanceof String) {
			if(StringUtil.isBlank((CharSequence)pk)) {
				return getCurrentTenantId()+".empty.key."+RandomUtil.randomInt();
			}
			
			// Segments are dot-joined and blank ones are skipped: tenant -999, namespace bpm, a
			// blank internal type and PK 42 give -999.bpm.42.
			StringBuilder pkBuilder = new StringBuilder();
			//查询Key由：租户ID.NameSpace.InternalType.PK 组成
			pkBuilder.append(getCurrentTenantId());
			if(StringUtil.isNotBlank(getNameSpace())) {
				pkBuilder.append(".").append(getNameSpace());
			}
			if(StringUtil.isNotBlank(getInternalType())) {
				pkBuilder.append(".").append(getInternalType());
			}
			pkBuilder.append(".").append(pk);
			return pkBuilder.toString();
		}
		
		// Non-String keys use toString with the same layout, so Long 7 with both optional segments
		// blank gives -999.7. A String PK and a non-String PK with the same text therefore map to
		// the same key.
		StringBuilder pkBuilder = new StringBuilder();
		//查询Key由：租户ID.NameSpace.InternalType.PK 组成
		pkBuilder.append(getCurrentTenantId());
		if(StringUtil.isNotBlank(getNameSpace())) {
			pkBuilder.append(".").append(getNameSpace());
		}
		if(StringUtil.isNotBlank(getInternalType())) {
			pkBuilder.append(".").append(getInternalType());
		}
		pkBuilder.append(".").append(pk.toString());
		return pkBuilder.toString(); 
	}
	
	/**
	 * 获取当前租户ID
	 * @return
	 */
	default String getCurrentTenantId(){
		// With tenant mode off, every key gets the constant -999 prefix. With it on, the tenant is
		// read from the ITenantContext bean on each call.
		boolean tenantEnabled = AppUtil.getProperty("db.tenant.enabled", Boolean.class, false);
		if(tenantEnabled){
			ITenantContext tenantContext = AppUtil.getBean(ITenantContext.class);
			return tenantContext.getCurrentTenantId();
		}
		return "-999";
	}
}

/*
 * Base domain object that holds one record (data) or a list (datas) and drives create, update and
 * delete through a DAO. Each write is wrapped in overridable pre/post hooks and the inherited
 * cache evict. save chooses create or update through onSave and isNew, and create assigns missing
 * ids from the IdGenerator bean. Every update or delete evicts the affected keys both before and
 * after the DAO call. The DAO and query DAO come from setter injection first, then from subclass
 * overrides. The cache channel and id generator are fetched lazily, and subclasses implement init,
 * which runs whenever data or datas is set.
 */
package com.lc.ibps.base.framework.domain;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.helper.MapBuilder;
import com.lc.ibps.base.framework.persistence.dao.IDao;
import com.lc.ibps.base.framework.persistence.dao.IQueryDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.Serializable;
import java.util.List;

import net.oschina.j2cache.CacheChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 描述：领域模型基础类
 * 
 * </pre>
 */
@SuppressWarnings("unchecked")
public abstract class AbstractDomain<PK extends Serializable, P extends PO<PK>> implements Domain<PK,P>,java.io.Serializable {
	private final static Logger logger = LoggerFactory.getLogger(AbstractDomain.class);
	private IDao<PK, P> dao;
	private IQueryDao<PK, P> queryDao;
	private IdGenerator idGenerator;
	/**
	 * Batch payload used by createBatch and updateBatch; setDatas runs init after assigning it.
	 */
	private List<P> datas;
	private P data;
	/**
	 * 是否新建
	 */
	private boolean isNew = true;
	/**
	 * 是否批量新增
	 */
	private ThreadLocal<String> mybatisBatch = new InheritableThreadLocal<>();

	/**
	 * Empty until the first getCache call, which fetches it from J2CacheUtil.
	 */
	private CacheChannel cache;

	@Deprecated
	public Logger getLogger() {
		return logger;
	}

	@Override
	public CacheChannel getCache() {
		if (BeanUtils.isEmpty(cache)) {
			cache = J2CacheUtil.getChannel();
		}
 		return cache;
	}
	
	public List<P> getDatas() {
		return datas;
	}

	public void setDatas(List<P> datas) {
		this.datas = datas;
		// init runs after each assignment, so a subclass can derive state from the new value.
		init();
	}

	public P getData() {
		return data;
	}

	public void setData(P data) {
		this.data = data;
		init();
	}

	/**
	 * 标记当前线程为批量模式
	 */
	public void setMybatisBatch(){
		// Any non-blank value counts as batch mode. As an InheritableThreadLocal it is seen by
		// this thread and by threads started after the mark, until removeMybatisBatch.
		this.mybatisBatch.set("0");
	}

	public void removeMybatisBatch(){
		this.mybatisBatch.remove();
	}

	public Boolean isMybatisBatch(){
		return StringUtil.isNotBlank(this.mybatisBatch.get());
	}

	public PK getId() {
		if (getData() != null) return getData().getId();
		return null;
	}

	protected abstract void init();

	public void save() {
		// onSave must run first, because it queries by id and sets the flag that isNew reads.
		onSave();
		preSave();
		if (isNew()) {
			create();
		} else {
			update();
		}
		postSave();
	}

	protected void preSave() {

	}

	protected void postSave() {

	}

	public void save(P p) {
		// setData also triggers init before the hooks run.
		this.setData(p);
		onSave();
		preSave(p);
		if (isNew()) {
			create();
		} else {
			update();
		}
		postSave(p);
	}

	protected void preSave(P p) {
	}

	protected void postSave(P p) {

	}

	protected void onSave(){
		if(BeanUtils.isNotEmpty(this.getId())){
			// With id "42" and no stored row the flag becomes true and create runs; if a row
			// exists it becomes false, and isNew then returns false because the id is present.
			// With no id the flag keeps its current value, which starts as true.
			this.setNewFlag(BeanUtils.isEmpty(getQueryDao().get(this.getId())));
		}
	}

	protected boolean isNew() {
		if(isNewFlag()){
			return true;
		}
		// Even with the flag false, a null id or an empty String id still counts as new.
		boolean isNew = false;
		if(getData() != null && getData().getId() == null)
			isNew = true;
		else if(getData() != null && getData().getId() instanceof String && StringUtil.isEmpty((String)getData().getId()))
			isNew = true;
		return isNew;
	}

	protected boolean isUpdate() {
		return !isNew();
	}

	public void create() {
		// 当ID为null或者""时候自动赋值
		autoId(getData());
		// autoId runs before preCreate, so hooks already see the assigned id and any fillData
		// changes.
		preCreate();
		getDao().create(getData());
		postCreate();
	}

	protected void preCreate() {
	}

	protected void postCreate() {
	}

	private void autoId(P p){
		if(BeanUtils.isEmpty(p)) {
			throw new BaseException("Data is null, cannot invoke create function.");
		}

		// 当ID为null或者""时候自动赋值
		if(null == p.getId() ||(StringUtil.isEmpty(p.getId().toString()))) {
			((AbstractPo)p).setId(getIdGenerator().getId());
			getLogger().trace("Auto set id {}. Data is {}." ,p.getId(), p);
		} else {
			getLogger().trace("Out set id {}. Data is {}." ,p.getId(), p);
		}
		// fillData runs for every created record, in both create and createBatch, after the id is
		// settled.
		fillData(p);
	}

	/**
	 *   子类在新增的时候可以设置参数
	 * @param p
	 *      Po对象
	 */
	protected void fillData(P p) {
	}

	public void createBatch() {
		// Ids are assigned to every item before the hook, then all items go to the DAO in one
		// createMybatisBatch call.
		for (P p:getDatas()) autoId(p);
		preCreateBatch();
		getDao().createMybatisBatch(getDatas());
		postCreateBatch();
	}

	protected void preCreateBatch() {
	}

	protected void postCreateBatch() {
	}

	public void update() {
		if (BeanUtils.isEmpty(getData())) {
			throw new BaseException("Data is null, cannot invoke create function.");
		}
		// Evicting both before and after the write also drops any entry cached while the write
		// ran.
		evict(getId());
		preUpdate();
		updateInternal();
		postUpdate();
		evict(getId());
	}

	protected void preUpdate() {
	}

	protected void postUpdate() {
	}

	protected void updateInternal() {
		getDao().update(getData());
	}

	public void updateBatch() {
		if (BeanUtils.isEmpty(getDatas())) {
			throw new BaseException("Datas is null, cannot invoke create function.");
		}
		for(P p : getDatas()) {
			// Each item's key is evicted individually, both before and after the single batch
			// update.
			evict(p.getId());
		}
		preUpdateBatch();
		updateBatchInternal();
		postUpdateBatch();
		for(P p : getDatas()) {
			evict(p.getId());
		}
	}

	protected void preUpdateBatch() {
	}

	protected void postUpdateBatch() {
	}

	protected void updateBatchInternal() {
		getDao().updateMybatisBatch(getDatas());
	}

	public void update(String sqlKey, PK id, Object params) {
		evict(id);
		preUpdate(sqlKey, id, params);
		updateInternal(sqlKey, id, params);
		postUpdate(sqlKey, id, params);
		evict(id);
	}

	protected void preUpdate(String sqlKey, PK id, Object params) {
	}

	protected void postUpdate(String sqlKey, PK id, Object params) {
	}

	protected void updateInternal(String sqlKey, PK id, Object params) {
		// The id is not passed to the DAO; it drives only eviction and hooks, so params must carry
		// whatever the sqlKey statement needs.
		getDao().updateByKey(sqlKey, params);
	}

	public void update(String sqlKey, PK[] ids, Object params) {
		for(PK id : ids) {
			evict(id);
		}
		preUpdate(sqlKey, ids, params);
		updateInternal(sqlKey, ids, params);
		postUpdate(sqlKey, ids, params);
		for(PK id : ids) {
			evict(id);
		}
	}

	protected void preUpdate(String sqlKey, PK[] ids, Object params) {
	}

	protected void postUpdate(String sqlKey, PK[] ids, Object params) {
	}

	protected void updateInternal(String sqlKey, PK[] ids, Object params) {
		getDao().updateByKey(sqlKey, params);
	}

	public void update(String sqlKey, List<PK> ids, Object params) {
		for(PK id : ids) {
			evict(id);
		}
		preUpdate(sqlKey, ids, params);
		updateInternal(sqlKey, ids, params);
		postUpdate(sqlKey, ids, params);
		for(PK id : ids) {
			evict(id);
		}
	}

	protected void preUpdate(String sqlKey, List<PK> ids, Object params) {
	}

	protected void postUpdate(String sqlKey, List<PK> ids, Object params) {
	}

	protected void updateInternal(String sqlKey, List<PK> ids, Object params) {
		getDao().updateByKey(sqlKey, params);
	}

	public void delete(String sqlKey, PK[] ids, Object params) {
		for(PK id : ids) {
			evict(id);
		}
		preDelete(sqlKey, ids, params);
		deleteInternal(sqlKey, ids, params);
		postDelete(sqlKey, ids, params);
		for(PK id : ids) {
			evict(id);
		}
	}

	protected void preDelete(String sqlKey, PK[] ids, Object params) {
	}

	protected void postDelete(String sqlKey, PK[] ids, Object params) {
	}

	protected void deleteInternal(String sqlKey, PK[] ids, Object params) {
		// As with the keyed updates, ids only drive eviction and hooks; deleteByKey receives just
		// sqlKey and params.
		getDao().deleteByKey(sqlKey, params);
	}

	public void delete(String sqlKey, List<PK> ids, Object params) {
		for(PK id : ids) {
			evict(id);
		}
		preDelete(sqlKey, ids, params);
		deleteInternal(sqlKey, ids, params);
		postDelete(sqlKey, ids, params);
		for(PK id : ids) {
			evict(id);
		}
	}

	protected void preDelete(String sqlKey, List<PK> ids, Object params) {
	}

	protected void postDelete(String sqlKey, List<PK> ids, Object params) {
	}

	protected void deleteInternal(String sqlKey, List<PK> ids, Object params) {
		getDao().deleteByKey(sqlKey, params);
	}

	public void delete() {
		preDelete();
		// Uses the id of the held data, so this deletes the current record and evicts its key
		// twice.
		delete(getId());
		postDelete();
	}

	protected void preDelete() {
	}

	protected void postDelete() {
	}

	public void delete(PK id) {
		evict(id);
		preDelete(id);
		deleteInternal(id);
		postDelete(id);
		evict(id);
	}

	protected void preDelete(PK id) {
	}

	protected void postDelete(PK id) {
	}

	protected void deleteInternal(PK id) {
		getDao().delete(id);
	}

	public void deleteByIds(PK... ids) {
		// A null array does nothing. Otherwise each id goes through delete(PK), with its own hooks
		// and double eviction nested inside the batch hooks.
		if (ids == null) return;
		preDeleteByIds(ids);
		for(PK id : ids) {
			delete(id);
		}
		postDeleteByIds(ids);
	}

	protected void preDeleteByIds(PK... ids) {
	}

	protected void postDeleteByIds(PK... ids) {
	}

	/**
	 * 	为当前对象注入一个QueryDao实例
	 * 	setQueryDao 优先于 getInternalQueryDao
	 */
	protected void setQueryDao(IQueryDao<PK, P> queryDao) {
		this.queryDao = queryDao;
	}

	/**
	 * 获取QueryDao实例
	 * setQueryDao 优先于 getInternalQueryDao
	 *
	 */
	protected IQueryDao<PK, P> getQueryDao() {
		//是否Bean初始化时设置过
		if (BeanUtils.isNotEmpty(queryDao)) return queryDao;
		//否则应该是重写的Dao提供方法
		if(BeanUtils.isNotEmpty(getInternalQueryDao())){
			// The override is called once for the check and again for the return value.
			return getInternalQueryDao();
		}
		//以上都无抛出异常
		throw new BaseException("QueryDao is null, please set it through override method["+AbstractDomain.class.getName()+".getInternalQueryDao()] or method["+AbstractDomain.class.getName()+".setQueryDao(IQueryDao<PK, P>)].");
	}

	/**
	 * 	获取QueryDao实例 空实现，子类see具体实现,不要重写 setQueryDao 和 getQueryDao 方法
	 */
	protected IQueryDao<PK, P> getInternalQueryDao() {
		return null;
	}

	/**
	 * 	为当前对象注入一个Dao实例 setDao 优先于 getInternalDao
	 */
	protected void setDao(IDao<PK, P> dao) {
		this.dao = dao;
	}

	/**
	 * 	获取Dao实例 setDao 优先于 getInternalDao
	 */
	protected IDao<PK, P> getDao() {
		//是否Bean初始化时设置过
		if (BeanUtils.isNotEmpty(dao)) return dao;
		//否则应该是要重写的Dao提供方法
		if(BeanUtils.isNotEmpty(getInternalDao())){
			// Same precedence as getQueryDao: an injected dao wins, then the override; if neither
			// is set an exception is thrown.
			return getInternalDao();
		}
		//以上都无抛出异常
		throw new BaseException("Dao is null, please set it through override method["+AbstractDomain.class.getName()+".getInternalDao()] or method["+AbstractDomain.class.getName()+".setDao(IDao<PK, P>)].");
	}

	/**
	 * 	空实现，子类see具体实现,不要重写 setDao 和 getDao 方法
	 */
	protected IDao<PK, P> getInternalDao() {
		return null;
	}

	public IdGenerator getIdGenerator() {
		if (idGenerator == null) {
			// Fetched from the application context on first use and reused afterward.
			idGenerator = AppUtil.getBean(IdGenerator.class);
		}
		return idGenerator;
	}

	public boolean isNewFlag() {
		// Starts true and changes only through setNewFlag, which onSave calls when an id is
		// present.
		return isNew;
	}

	public void setNewFlag(boolean isNewFlag) {
		this.isNew = isNewFlag;
	}

	protected MapBuilder b() {
		// Returns a fresh builder on each call, so nothing is shared between calls.
		return new MapBuilder();
	}
}

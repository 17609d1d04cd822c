/*
 * Keeps a process-wide registry of named maps from a value to the millisecond time it was stored,
 * and ages their entries. getMap creates a map lazily through the subclass's createMap and records
 * its name in a copy-on-write name set. renewAndRemoveMap walks that set, refreshing entries at
 * most 45 seconds old to the current time and deleting entries at least 60 seconds old. Both the
 * registry and the name set are static, so every instance and subclass shares them.
 */
package com.lc.ibps.base.framework.validation;

import cn.hutool.core.date.SystemClock;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象线程安全集合范型类
 *
 */
public abstract class AbstractConcurrentCollectionManager implements IConcurrentCollectionManager {

	private static final Logger logger = LoggerFactory.getLogger(AbstractConcurrentCollectionManager.class);

	private String name;

	/**
	 * Static, so a map created through any subclass instance is returned to every other instance
	 * that asks for the same name.
	 */
	private static final ConcurrentMap<String, Map<String, Long>> concurrentMap = new ConcurrentHashMap<>(16);

	/**
	 * Replaced rather than mutated: each new name produces a fresh unmodifiable copy, so a loop
	 * over it sees a fixed snapshot.
	 */
	private static Set<String> mapNames = Collections.emptySet();

	public AbstractConcurrentCollectionManager(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Map<String, Long> getMap(String name) {
		Map<String, Long> map = concurrentMap.get(name);
		if (map != null) {
			return map;
		}
		// Double-checked creation: the unlocked get serves existing maps, and the second get under
		// the lock stops two threads from both calling createMap for the same name.
		synchronized (concurrentMap) {
			map = concurrentMap.get(name);
			if (map == null) {
				map = createMap(name);
				if (map != null) {
					concurrentMap.put(name, map);
				}
			}

			// Runs after the put, so the purge that updateMapNames triggers reads the map back
			// through the unlocked lookup above instead of creating it again.
			updateMapNames(name);

			return map;
		}
	}

	@Override
	public void renewAndRemoveMap() {
		for (String name : mapNames) {
			// 续期时间戳小于等于45秒的
			renewIfTimestampLessEqual45Seconds(name);
			// 移除时间戳大于等于1分钟的
			removeIfTimestampGreatEqual1Minutes(name);
		}
	}

	@Override
	public void renewIfTimestampLessEqual45Seconds(String name) {
		modifiedMaps(name, false);
	}

	@Override
	public void removeIfTimestampGreatEqual1Minutes(String name) {
		modifiedMaps(name, true);
	}

	private void modifiedMaps(String name, boolean removable) {
		Map<String, Long> map = getMap(name);
		Set<String> keys = map.keySet();
		// Example: with now 100000, a stored 30000 gives 70000 ≥ 60000 and is removed, while a
		// stored 70000 gives 30000 ≤ 45000 and is renewed to 100000. An age between 45 and 60
		// seconds is left alone by both passes.
		long currentTimeMillis = SystemClock.now();
		for (String key : keys) {
			// 移除时间戳大于等于1分钟的缓存验证值
			if (removable) {
				if (currentTimeMillis - map.get(key).longValue() >= 60L * 1000L) {
					Long previous = map.remove(key);
					logger.debug("Remove data if timestamp great and equal 1 minutes currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis,
							previous);
				}
				continue;
			}
			// 续期时间戳小于等于45秒的缓存验证值
			if (currentTimeMillis - map.get(key).longValue() <= 45L * 1000L) {
				Long previous = map.replace(key, currentTimeMillis);
				logger.debug("Renew data if timestamp less and equal 45 seconds currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis,
						previous);
			}
		}
	}

	@Override
	public Collection<String> getMapNames() {
		return mapNames;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 创建缓存集合
	 * 
	 * @param name 集合名称
	 * @return Map<String , Long>
	 */
	protected abstract Map<String, Long> createMap(String name);

	/**
	 * 获取所有的缓存集合
	 * 
	 * @return ConcurrentMap<String , Map<String , Long>>
	 */
	protected ConcurrentMap<String, Map<String, Long>> getConcurrentMap() {
		return concurrentMap;
	}

	/**
	 * 更新缓存集合名称Set集合
	 * 
	 * @param name 集合名称
	 */
	private void updateMapNames(String name) {
		synchronized (mapNames) {
			if (!mapNames.contains(name)) {
				// 创建一个初始集合时，首先清除之前的1分钟过期数据
				removeIfTimestampGreatEqual1Minutes(name);
				Set<String> setNames = new LinkedHashSet<>(mapNames.size() + 1);
				setNames.addAll(mapNames);
				setNames.add(name);
				mapNames = Collections.unmodifiableSet(setNames);
			}
		}
	}
}

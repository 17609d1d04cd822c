/*
 * Contract for a named manager of named String-to-Long maps holding put-time timestamps, with
 * calls that renew or remove entries by timestamp and list the map names.
 */
package com.lc.ibps.base.framework.validation;

import java.util.Collection;
import java.util.Map;

/**
 * <pre>
 * 描述：线程安全集合管理器，值为放入时的时间戳
 * </pre>
 */
public interface IConcurrentCollectionManager {

	String getName();

	Map<String, Long> getMap(String name);

	void renewAndRemoveMap();

	void renewIfTimestampLessEqual45Seconds(String name);

	void removeIfTimestampGreatEqual1Minutes(String name);

	Collection<String> getMapNames();
}

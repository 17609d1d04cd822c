/*
 * Reads the Elasticsearch enabled flag from application properties, with false as the default.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;

public class ElasticsearchPropertyUtil {

	public static boolean isElasticsearchEnabled() {
		return AppUtil.getProperty("com.lc.db.elasticsearch.enabled", Boolean.class, false);
	}
}

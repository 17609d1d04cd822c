/*
 * Generates primary keys as decimal strings from a Hutool Snowflake instance taken once per
 * generator.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import com.lc.ibps.api.base.id.IdGenerator;

/**
 * <pre>
 * 描述：默认主键生成器，雪花算法
 * </pre>
 */
public class DefaultIdGenerator implements IdGenerator {

	private final Snowflake snowflake = IdUtil.getSnowflake();

	@Override
	public String getId() {
		return snowflake.nextIdStr();
	}
}

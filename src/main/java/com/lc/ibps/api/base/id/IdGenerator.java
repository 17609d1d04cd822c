package com.lc.ibps.api.base.id;

/**
 * <pre>
 * 描述：主键生成器
 * </pre>
 */
public interface IdGenerator {

	String getId();
}

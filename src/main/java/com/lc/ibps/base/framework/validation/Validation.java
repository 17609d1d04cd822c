package com.lc.ibps.base.framework.validation;

/**
 * <pre>
 * 描述：验证器配置对象
 * </pre>
 */
public interface Validation {
}

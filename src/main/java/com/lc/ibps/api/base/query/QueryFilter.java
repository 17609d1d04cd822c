/*
 * Query filter contract whose one shown member returns the paging parameters.
 */
package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

/**
 * <pre>
 * 描述：查询过滤器
 * </pre>
 */
public interface QueryFilter {

	Page getPage();
}

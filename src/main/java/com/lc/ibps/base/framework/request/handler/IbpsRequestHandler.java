/*
 * Converts the generic query and paging entries of a request parameter map into a JSON request
 * body for IBPS services. doHandleQueryParameters takes the "query" and "page" entries out of the
 * map it is given. It returns a new map that holds the serialized body and its type.
 */
package com.lc.ibps.base.framework.request.handler;

import com.lc.ibps.base.core.util.BeanUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class IbpsRequestHandler extends AbstractRequestHandler {

    @Override
    public String getName() {
        return "IBPS请求处理器";
    }

    /**
     * Each JSON piece is built with accumulate on a fresh key, which here works like put. The
     * result is an empty map when neither key is present, so no body is produced. Example: query
     * {name=a, code=""} with page {pageNo=1, pageSize=20} gives body
     * {"parameters":[{"key":"name","value":"a"}],"requestPage":{"pageNo":1,"limit":20},"sorts":[]}.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> doHandleQueryParameters(Map<String, Object> params) {
        JSONObject body = new JSONObject();
        // 查询参数处理
        if (params.containsKey("query")) {
            Map<String, Object> querys = (Map<String, Object>) params.get("query");
            JSONArray parameters = new JSONArray();
            if (BeanUtils.isNotEmpty(querys)) {
                for (Map.Entry<String, Object> entry : querys.entrySet()) {
                    // Empty values are dropped so they never become conditions. A null or empty
                    // query map still yields an empty parameters array.
                    if (BeanUtils.isEmpty(entry.getValue())) continue;

                    JSONObject param = new JSONObject();
                    param.accumulate("key", entry.getKey()).accumulate("value", entry.getValue());
                    parameters.add(param);
                }
            }
            body.accumulate("parameters", parameters);
            // The entry is removed from the caller's map, so after this call that map no longer
            // holds the query.
            params.remove("query");
        }
        // 分页参数处理
        if (params.containsKey("page")) {
            Map<String, Object> page = (Map<String, Object>) params.get("page");
            JSONObject requestPage = new JSONObject();
            requestPage.accumulate("pageNo", page.get("pageNo"));
            // The page size goes out under the name limit, and sorts is always sent as an empty
            // array.
            requestPage.accumulate("limit", page.get("pageSize"));
            body.accumulate("requestPage", requestPage);
            body.accumulate("sorts", new JSONArray());
            params.remove("page");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // A body is attached only when query or page was present. A present but empty query still
        // counts, because parameters was added.
        if (!body.isNullObject() && !body.isEmpty()) {
            map.put("bodyType", "json");
            map.put("body", body.toString());
        }
        return map;
    }

    /**
     * 转换成符合IBPS平台的查询参数
     */
    @SuppressWarnings("unused")
    private JSONObject transferParameter(Map.Entry<String, Object> entry) {
        JSONObject param = new JSONObject();
        // 整型
            if (entry.getValue() instanceof java.lang.Integer) {
                param.accumulate("key", "Q^" + entry.getKey() + "^N").accumulate("value", entry.getValue());
            }
            // 短整型
            else if (entry.getValue() instanceof java.lang.Short) {
                param.accumulate("key", "Q^" + entry.getKey() + "^SN").accumulate("value", entry.getValue());
            }
            // 浮点型
            else if (entry.getValue() instanceof java.lang.Float) {
                param.accumulate("key", "Q^" + entry.getKey() + "^FT").accumulate("value", entry.getValue());
            }
            // 长整型
            else if (entry.getValue() instanceof java.lang.Long) {
                param.accumulate("key", "Q^" + entry.getKey() + "^L").accumulate("value", entry.getValue());
            }
            // 日期时间
            else if (entry.getValue() instanceof Date) {
                param.accumulate("key", "Q^" + entry.getKey() + "^D").accumulate("value", entry.getValue());
            }
            // 默认短字符串
            else {
                param.accumulate("key", "Q^" + entry.getKey() + "^SL").accumulate("value", entry.getValue());
            }
        return param;
    }
}

/*
 * Blocks concurrent use of the same unique key values by claiming each value in a shared map that
 * IConcurrentCollectionManager returns for the current unique name. validate drops blank values
 * and puts each remaining value into that map with a timestamp. A value that is already present
 * produces a concurrency error, and every value this call claimed is removed again. Values claimed
 * without error collect in a context set until processAfterInvoke removes them from the shared
 * map, after transaction completion if a transaction is active. setValidation must come before
 * validate, and clearing also resets the validation, so each round needs it set again.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import cn.hutool.core.date.SystemClock;
import cn.hutool.core.lang.Assert;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

/**
 * 唯一键验证
 */
public class UniqueHandlerValidator2 implements IHandlerValidator<UniqueHandlerValidation> {


    private static final Logger logger = LoggerFactory.getLogger(UniqueHandlerValidator2.class);

    /**
     * Prefix of the shared map key; genValueMapKey appends ":" and the unique name, so each unique
     * name gets its own map.
     */
    private static final String UNIQUE_VALUE_MAP_KEY = ("$" + UniqueHandlerValidator2.class.getSimpleName() + "$VALUEMAP");
    public IConcurrentCollectionManager getCollectionManager() {
        return collectionManager;
    }

    public UniqueHandlerValidator2 setCollectionManager(IConcurrentCollectionManager collectionManager) {
        this.collectionManager = collectionManager;
        return this;
    }

    private IConcurrentCollectionManager collectionManager;

    public Map<String, Long> getUniqueValueMap() {
        // The map exists only after validate has run createUniqueValueMap; calling this earlier
        // fails the assertion.
        Assert.notNull(uniqueValueMap, "'{}' uniqueValueMap is null!", getUniqueName());
        return uniqueValueMap;
    }

    private void createUniqueValueMap() {
        // Needs collectionManager set, and uniqueName already resolved, because the map key is
        // derived from it.
        this.uniqueValueMap = this.collectionManager.getMap(genValueMapKey());
    }

    // 唯一键值Map
    private Map<String, Long> uniqueValueMap;

    // 上下文使用的唯一键值Set，需要清除
    private Set<String> contextUniqueValueSet;

    public Set<String> getContextUniqueValueSet() {
        return contextUniqueValueSet;
    }

    private UniqueHandlerValidation validation;


    @Override
    public UniqueHandlerValidation getValidation() {
        return validation;
    }

    @Override
    public UniqueHandlerValidator2 setValidation(UniqueHandlerValidation validation) {
        this.validation = validation;
        return this;
    }

    @Override
    public boolean isSkipValidation() {
        // Any non-blank marker means skip; setSkipValidation stores "0", so "0" means skip here
        // rather than false.
        return StringUtil.isNotBlank(isSkip);
    }

    @Override
    public UniqueHandlerValidator2  setSkipValidation() {
        isSkip = "0";
        return this;
    }

    @Override
    public void removeSkipValidation() {
        isSkip = null;
    }
    private String isSkip;

    private void createUniqueName() {
        if (null != getValidation()) {
            this.uniqueName = getValidation().getUniqueName();
        }
    }

    @Override
    public String getUniqueName() {
        return uniqueName;
    }

    private String uniqueName;

    public Function<String, String> getExecutionForMessage() {
        return executionForMessage;
    }

    public UniqueHandlerValidator2 setExecutionForMessage(Function<String, String> executionForMessage) {
        this.executionForMessage = executionForMessage;
        return this;
    }

    //构造函数
    public UniqueHandlerValidator2() {}

    //构造函数
    public UniqueHandlerValidator2(IConcurrentCollectionManager collectionManager) {
        this.collectionManager = collectionManager;
    }

    private Function<String, String>  executionForMessage;



    @Override
    public void processAfterInvoke() {
        UniqueHandlerValidation validation = getValidation();
        if (null == validation) {
            return;
        }
        // Cleanup is deferred until the transaction completes, so the claimed values keep blocking
        // other callers until then.
        if (TransactionHelper.inTransactionScope()) {
            TransactionHelper.doAfterCompletion((status)-> {
                clearContext();
            });
        } else {
            clearContext();
        }
    }

    @Override
    public HandlerValidationErrors validate(List<String> uniqueValues) {

        if(isSkipValidation()) {
            return null;
        }
        // The name must be resolved before the map is fetched, since genValueMapKey reads it.
        createUniqueName();
        createUniqueValueMap();

        UniqueHandlerValidation validation = getValidation();
        if (null ==validation) {
            return null;
        }

        // Null or empty input returns null, not an empty errors object.
        if (BeanUtils.isEmpty(uniqueValues)) {
            return null;
        }

        // 去除空值
        uniqueValues = uniqueValues.stream().filter((data)-> {
            return StringUtil.isNotBlank(data);
        }).collect(Collectors.toList());

        // If every value was blank, this also returns null.
        if (BeanUtils.isEmpty(uniqueValues)) {
            return null;
        }

        // A returned errors object with no errors means every value was claimed.
        HandlerValidationErrors errors = new HandlerValidationErrors();
        validationUniques(errors, uniqueValues);
        return errors;
    }

    private HandlerValidationErrors validationUniques(HandlerValidationErrors errors, List<String> resolvedUniqueValues) {
        if (resolvedUniqueValues.size() > 0) {
            validateConcurrent(resolvedUniqueValues, errors);
        }
        return errors;
    }

    private void validateConcurrent(List<String> uniqueValues, HandlerValidationErrors errors) {
        String[] uniqueValuesArray = new String[uniqueValues.size()];
        uniqueValues.toArray(uniqueValuesArray);

        int len = uniqueValues.size();
        // Lists longer than 10 are checked in parallel; for example, 11 values use a parallel
        // stream and a concurrent key set, while 10 use a plain HashSet sized exactly to the list.
        boolean parallel = len > 10;

        Set<String> tempSet = parallel ?  ConcurrentHashMap.newKeySet(len)  : new HashSet<String>(len, 1);

        // Shared by all workers so that the rest return early once a duplicate is found.
        AtomicBoolean hasError = new AtomicBoolean(false);
        try {
            if (parallel) {
                Stream.of(uniqueValuesArray).parallel().forEach((uniqueValue)-> {
                    validateConcurrent0(tempSet, uniqueValue, hasError, errors,parallel);
                });
            } else {
                Stream.of(uniqueValuesArray).forEach((uniqueValue)-> {
                    validateConcurrent0(tempSet, uniqueValue, hasError, errors,parallel);
                });
            }
        }
        finally {
            // Runs in finally so that claims are rolled back even on an exception. Only keys in
            // tempSet, which this call inserted, are removed. For example, with input ["a","a"]
            // the first put claims "a", the second finds it and raises the error, and "a" is then
            // removed.
            if (hasError.get()) {
                // 删除本次已放入的键值
                if (!tempSet.isEmpty()) {
                    Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
                    while(ite.hasNext()) {
                        Map.Entry<String, Long> entry = ite.next();
                        if (tempSet.contains(entry.getKey())) {
                            ite.remove();
                        }
                    }
                    tempSet.clear();
                }
            } else {
                // On success the claims join the context set, so several validate calls before
                // processAfterInvoke are all cleared together. The first call simply adopts
                // tempSet.
                if (!CollectionUtils.isEmpty(tempSet)) {
                    // 记录
                    if (BeanUtils.isNotEmpty(contextUniqueValueSet)) {
                        contextUniqueValueSet.addAll(tempSet);
                    } else {
                        contextUniqueValueSet = tempSet;
                    }
                }
            }
        }
    }

    private void validateConcurrent0(Set<String> tempSet, String uniqueValue, AtomicBoolean hasError, HandlerValidationErrors errors, boolean parallel) {
        if (StringUtil.isBlank(uniqueValue)) {
            return;
        }
        if (hasError.get()) {
            // 快速返回
            return;
        }

        // put returns the earlier timestamp. null means the value was free and this call now owns
        // it; non-null means another claim holds it.
        Long currentTimeMillis =  SystemClock.now();
        Long previous = getUniqueValueMap().put(uniqueValue, currentTimeMillis);

        logger.debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.", getUniqueName(), uniqueValue, currentTimeMillis, previous);
        if (previous == null) {
            tempSet.add(uniqueValue);
        } else {
            hasError.set(true);
            UniqueHandlerValidation validation = getValidation();
            List<ObjectError> objectErrors = new ArrayList<>();
            // The optional mapper changes only the value shown in the message; the map key stays
            // the original value.
            if(this.getExecutionForMessage()!=null){
                uniqueValue = this.getExecutionForMessage().apply(uniqueValue);
            }
            ObjectError objectError = validation.
                    createUniqueHandlerConcurrentError(validation.getName(), validation.getAction(), uniqueValue);
            objectErrors.add(objectError);

            // errors is shared by the parallel workers, so additions are synchronized; more than
            // one worker may add an error before the others see hasError.
            if (parallel) {
                // 加锁
                synchronized (errors) {
                    errors.addErrors(objectErrors);
                }
            } else {
                errors.addErrors(objectErrors);
            }
        }
    }

    /**
     * Removes every value this context claimed from the shared map. It then resets the validation
     * and name, so the next round needs setValidation before validate.
     */
    private void clearContext() {
        // 清除在当前事务执行触发的验证
        if (contextUniqueValueSet != null) {
            Iterator<String> ite = contextUniqueValueSet.iterator();
            while(ite.hasNext()) {
                String key = ite.next();
                Long previous = getUniqueValueMap().remove(key);
                logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.",getUniqueName(), key, previous);
            }
        }
        this.contextUniqueValueSet = null;
        this.validation = null;
        this.uniqueName = null;
    }

    private  String genValueMapKey() {
        // For example, the unique name "code" gives "$UniqueHandlerValidator2$VALUEMAP:code".
        return UNIQUE_VALUE_MAP_KEY + ":" + getUniqueName();
    }

}

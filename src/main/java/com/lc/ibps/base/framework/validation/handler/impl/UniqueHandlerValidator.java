/*
 * Blocks the same values from being handled twice at once by one handler action, using an
 * in-memory map of value to timestamp obtained from the collection manager. validate fetches the
 * map for the current name.action, puts each non-blank value, and fails on any value already
 * present, undoing the puts made by that call. Accepted values are kept in a per-thread set.
 * processAfterInvoke later removes them from the map, after the surrounding transaction completes
 * if there is one, and clears the per-thread state. All configuration lives in thread locals, so
 * setValidation and any skip or message setting must happen on the calling thread before validate.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import cn.hutool.core.date.SystemClock;

import com.lc.ibps.base.core.util.AppUtil;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

/**
 * 唯一处理器验证器
 *
 */
@Deprecated
public class UniqueHandlerValidator implements IHandlerValidator<UniqueHandlerValidation> {

	private static final Logger logger = LoggerFactory.getLogger(UniqueHandlerValidator.class);

	/**
	 * Prefix of the manager map name; genValueMapKey appends ':' and the unique name.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + UniqueHandlerValidator.class.getSimpleName() + "$VALUEMAP";

	@Autowired
	private IConcurrentCollectionManager collectionManager;

	/**
	 * Inheritable, so threads started while a value is set begin with the same reference.
	 * createUniqueValueMap sets it on each validate.
	 */
	private ThreadLocal<Map<String, Long>> uniqueValueMap = new InheritableThreadLocal<>();

	private ThreadLocal<Set<String>> contextUniqueValueSet = new InheritableThreadLocal<>();

	private ThreadLocal<UniqueHandlerValidation> validation = new InheritableThreadLocal<>();

	private ThreadLocal<String> isSkip = new InheritableThreadLocal<>();

	private ThreadLocal<String> uniqueName = new InheritableThreadLocal<>();

	/**
	 * A plain ThreadLocal, so unlike the other fields it is not copied into child threads.
	 */
	private ThreadLocal<Function<String, String>> executionForMessage = new ThreadLocal<>();

	public UniqueHandlerValidator() {
	}

	public UniqueHandlerValidator(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	public Function<String, String> getExecutionForMessage() {
		return executionForMessage.get();
	}

	public void setExecutionForMessage(Function<String, String> executionForMessage) {
		this.executionForMessage.set(executionForMessage);
	}

	@Override
	public String getUniqueName() {
		return uniqueName.get();
	}

	@Override
	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(isSkip.get());
	}

	@Override
	public UniqueHandlerValidator setSkipValidation() {
		// Any non-blank value means skip; the literal is only a marker.
		this.isSkip.set("0");
		return this;
	}

	@Override
	public void removeSkipValidation() {
		this.isSkip.remove();
	}

	@Override
	public UniqueHandlerValidation getValidation() {
		return validation.get();
	}

	@Override
	public UniqueHandlerValidator setValidation(UniqueHandlerValidation validation) {
		this.validation.set(validation);
		return this;
	}

	public Map<String, Long> getUniqueValueMap() {
		if (uniqueValueMap.get() == null) {
			// Thrown when validate has not yet run on this thread, or when clearContext has
			// already removed the map.
			throw new IllegalArgumentException(String.format("UniqueName '%s' uniqueValueMap is null!", getUniqueName()));
		}
		return uniqueValueMap.get();
	}

	@Override
	public void processAfterInvoke() {
		UniqueHandlerValidation validation = getValidation();
		if (null == validation) {
			return;
		}
		// Inside a transaction, the values stay in the map until commit or rollback completes, so
		// other threads keep seeing them as in use for that whole time.
		if (TransactionHelper.inTransactionScope()) {
			TransactionHelper.doAfterCompletion(status -> clearContext());
		} else {
			clearContext();
		}
	}

	@Override
	public HandlerValidationErrors validate(List<String> uniqueValues) {
		if (isSkipValidation()) {
			// Null, rather than an empty error set, is returned on skip, on a missing validation
			// and when there are no usable values, so callers must check for both.
			return null;
		}

		// Order matters: the unique name is taken from the validation, and the map key is built
		// from that name.
		createUniqueName();
		createUniqueValueMap();

		UniqueHandlerValidation validation = getValidation();
		if (null == validation) {
			return null;
		}

		if (BeanUtils.isEmpty(uniqueValues)) {
			return null;
		}

		// Blank entries are dropped here, so a list containing only blanks also returns null.
		uniqueValues = uniqueValues.stream().filter(data -> StringUtil.isNotBlank(data)).collect(Collectors.toList());
		if (BeanUtils.isEmpty(uniqueValues)) {
			return null;
		}

		HandlerValidationErrors errors = new HandlerValidationErrors();
		validationUniques(errors, uniqueValues);
		return errors;
	}

	/**
	 * 验证唯一值
	 *
	 * @param errors
	 * @param resolvedUniqueValues
	 */
	private HandlerValidationErrors validationUniques(HandlerValidationErrors errors, List<String> resolvedUniqueValues) {
		if (resolvedUniqueValues.size() > 0) {
			validateConcurrent(resolvedUniqueValues, errors);
		}
		return errors;
	}

	/**
	 * 内存锁: 将唯一值放入并发集合，已存在则记录错误，避免并发重复处理
	 *
	 * @param uniqueValues
	 * @param errors
	 */
	private void validateConcurrent(List<String> uniqueValues, HandlerValidationErrors errors) {
		final String[] uniqueValuesArray = new String[uniqueValues.size()];
		uniqueValues.toArray(uniqueValuesArray);
		final int len = uniqueValues.size();
		// 固定大小的集合，加载因子定1，避免扩容及节约多余空间
		final boolean parallel = len > 10;
		// A parallel stream needs both more than ten values and the unique.validation.parallel
		// property set to true. With 12 values and the property false, the loop stays sequential.
		final boolean isParallel = AppUtil.getProperty("unique.validation.parallel", Boolean.class, false);
		final Set<String> tempSet = parallel && isParallel ? ConcurrentHashMap.newKeySet(len) : new HashSet<>(len, 1.0F);
		final AtomicBoolean hasError = new AtomicBoolean(false);
		// Read on this thread and handed on, since the stream's pool threads do not hold this
		// caller's thread-local values.
		final Map<String, Long> valueMap = getUniqueValueMap();
		final UniqueHandlerValidation validation = getValidation();
		final Function<String, String> executionForMessage = getExecutionForMessage();
		try {
			if (isParallel && parallel) {
				Stream.of(uniqueValuesArray).parallel().forEach(uniqueValue -> validateConcurrent0(valueMap, validation, executionForMessage, tempSet, uniqueValue, hasError, errors, parallel));
			} else {
				Stream.of(uniqueValuesArray).forEach(uniqueValue -> validateConcurrent0(valueMap, validation, executionForMessage, tempSet, uniqueValue, hasError, errors, parallel));
			}
		} finally {
			// On any duplicate, every value this call put is removed again, so a rejected batch
			// leaves no entries behind. Entries put by earlier calls are untouched.
			if (hasError.get()) {
				if (!tempSet.isEmpty()) {
					// 若存在错误，则需要移除已存值
					Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Long> entry = ite.next();
						if (tempSet.contains(entry.getKey())) {
							ite.remove();
						}
					}
					tempSet.clear();
				}
			} else {
				// On success, the accepted values join any set from earlier validate calls on this
				// thread, so one processAfterInvoke releases them all.
				if (!CollectionUtils.isEmpty(tempSet)) {
					if (BeanUtils.isNotEmpty(contextUniqueValueSet.get())) {
						contextUniqueValueSet.get().addAll(tempSet);
					} else {
						contextUniqueValueSet.set(tempSet);
					}
				}
			}
		}
	}

	private void validateConcurrent0(Map<String, Long> valueMap, UniqueHandlerValidation validation, Function<String, String> executionForMessage, Set<String> tempSet,
			String uniqueValue, AtomicBoolean hasError, HandlerValidationErrors errors, boolean parallel) {
		if (StringUtil.isBlank(uniqueValue)) {
			return;
		}
		// Once any value fails, the rest are skipped. In a parallel stream, values already in
		// flight may still be put, but they land in tempSet, so the cleanup removes them.
		if (hasError.get()) {
			return;
		}
		logger.debug("Validation '{}' put uniqueValue '{}'.", validation.getUniqueName(), uniqueValue);
		Long currentTimeMillis = SystemClock.now();
		// The put is the check itself: a null previous value means the value was not in the map.
		// The stored timestamp is what the manager's renewal and expiry act on.
		Long previous = valueMap.put(uniqueValue, currentTimeMillis);
		logger.debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.", validation.getUniqueName(), uniqueValue, currentTimeMillis,
				previous);
		if (previous == null) {
			tempSet.add(uniqueValue);
		} else {
			hasError.set(true);
			// 唯一值已存在，生成错误信息
			List<ObjectError> objectErrors = new ArrayList<>();
			if (executionForMessage != null) {
				// The message function only changes the text shown in the error; the map entry
				// keeps the raw value.
				uniqueValue = executionForMessage.apply(uniqueValue);
			}
			ObjectError objectError = validation.createUniqueHandlerConcurrentError(validation.getName(), validation.getAction(), uniqueValue);
			objectErrors.add(objectError);
			// The lock is chosen by the size flag alone, so it is also taken when more than ten
			// values run sequentially.
			if (parallel) {
				synchronized (errors) {
					errors.addErrors(objectErrors);
				}
			} else {
				errors.addErrors(objectErrors);
			}
		}
	}

	private void clearContext() {
		Set<String> contextUniqueValueSetValue = contextUniqueValueSet.get();
		if (contextUniqueValueSetValue != null) {
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				// Only values recorded as accepted on this thread are removed, so entries other
				// threads put under the same name stay.
				Long previous = getUniqueValueMap().remove(key);
				logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getUniqueName(), key, previous);
			}
		}
		uniqueValueMap.remove();
		contextUniqueValueSet.remove();
		validation.remove();
		// The skip flag and the message function are not cleared here; removeSkipValidation clears
		// the flag.
		uniqueName.remove();
	}

	private void createUniqueName() {
		UniqueHandlerValidation uniqueHandlerValidation = getValidation();
		if (BeanUtils.isNotEmpty(uniqueHandlerValidation)) {
			uniqueName.set(uniqueHandlerValidation.getUniqueName());
		}
	}

	private void createUniqueValueMap() {
		String name = genValueMapKey();
		Map<String, Long> map = collectionManager.getMap(name);
		uniqueValueMap.set(map);
	}

	private String genValueMapKey() {
		// Example: unique name 'order.save' gives '$UniqueHandlerValidator$VALUEMAP:order.save',
		// so every validator with that name and action asks the manager for the same key.
		return UNIQUE_VALUE_MAP_KEY + ":" + getUniqueName();
	}

}

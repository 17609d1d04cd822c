/*
 * Static helpers over Spring's TransactionSynchronizationManager, acting on the current thread.
 */
package com.lc.ibps.base.framework.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * <pre>
 * 描述：事务工具类
 * </pre>
 */
public class TransactionHelper {

	/**
	 * 当前线程是否在Spring事务中
	 */
	public static boolean inTransactionScope() {
		// True only while transaction synchronization is active on this thread.
		return TransactionSynchronizationManager.isSynchronizationActive();
	}

	/**
	 * 事务完成后执行，参数为完成状态
	 */
	public static void doAfterCompletion(Consumer<Integer> callback) {
		// registerSynchronization throws IllegalStateException when synchronization is not active,
		// so check inTransactionScope first. The status is Spring's completion code.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCompletion(int status) {
				callback.accept(status);
			}
		});
	}
}

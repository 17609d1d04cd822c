/*
 * Tests unique-value validators that reject a value while another caller holds it. validate claims
 * its values, and a batch with any clash gives back what it claimed. processAfterInvoke gives the
 * rest back, and inside a transaction it waits for completion. The shared validator from
 * createUniqueHandlerValidator is tried across the main thread and one other thread;
 * createUniqueHandlerValidator2 validators share claims by name. The skip flag, blank values and
 * the parallel switch are covered too.
 */
package com.lc.ibps.base.framework.validation.handler;

import static com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil.createUniqueHandlerValidator;
import static com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil.createUniqueHandlerValidator2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.framework.Fixture;
import com.lc.ibps.base.framework.validation.DefaultConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidator2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.ObjectError;

class UniqueValidationTest {

	/** A second caller, on a thread of its own started before any validation. */
	static ExecutorService other;

	/** A transaction manager with no resource: it drives Spring's transaction synchronization. */
	static class PlainTransactionManager extends AbstractPlatformTransactionManager {
		private static final long serialVersionUID = 1L;

		@Override
		protected Object doGetTransaction() {
			return new Object();
		}

		@Override
		protected void doBegin(Object transaction, TransactionDefinition definition) {
		}

		@Override
		protected void doCommit(DefaultTransactionStatus status) {
		}

		@Override
		protected void doRollback(DefaultTransactionStatus status) {
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Fixture.start();
		other = Executors.newSingleThreadExecutor();
		other.submit(() -> null).get();
	}

	@AfterAll
	static void stop() {
		other.shutdown();
	}

	/**
	 * Blocks until the call finishes on the other thread; a failure there surfaces as an
	 * ExecutionException.
	 */
	static <T> T onOther(Callable<T> call) throws Exception {
		return other.submit(call).get();
	}

	/** Validates on a fresh validator of the second kind and gives the values back at once. */
	static int errorsOf2(String name, String... values) {
		IHandlerValidator<UniqueHandlerValidation> validator = createUniqueHandlerValidator2(name, "save", null, null);
		int errors = validator.validate(values).getErrors().size();
		HandlerValidationUtil.processAfterInvoke(validator);
		return errors;
	}

	/** Validates on the shared validator from the other thread and gives the values back. */
	static int errorsOnOther(String... values) throws Exception {
		return onOther(() -> {
			IHandlerValidator<UniqueHandlerValidation> validator = createUniqueHandlerValidator("order", "save", null, null);
			int errors = validator.validate(values).getErrors().size();
			validator.processAfterInvoke();
			return errors;
		});
	}

	@Test
	void sharedValidatorRejectsAValueAnotherCallerHoldsAndGivesBackWhatAFailedBatchClaimed() throws Exception {
		// The main thread claims A and B and keeps them until processAfterInvoke.
		IHandlerValidator<UniqueHandlerValidation> mine = createUniqueHandlerValidator("order", "save", null, null);
		assertTrue(mine.validate("A", "B").getErrors().isEmpty());

		// The other caller's batch of C and A clashes on A. The formatter given here shapes the
		// value shown in the message.
		ObjectError error = onOther(() -> createUniqueHandlerValidator("order", "save", null, value -> "#" + value).validate("C", "A").getErrors().get(0));
		// The error's object name joins name and action with a dot, and its message holds the
		// formatted value #A and the name.
		assertEquals("order.save", error.getObjectName());
		assertTrue(error.getDefaultMessage().contains("[#A]") && error.getDefaultMessage().contains("[order]"), error.getDefaultMessage());
		assertEquals("save", ((IHandlerValidationObjectError<UniqueHandlerValidation>) error).getValidation().getAction());
		// C was given back when that batch failed, so the other thread can claim it now; A is
		// still held by mine.
		assertEquals(0, errorsOnOther("C"));
		assertEquals(1, errorsOnOther("A"));

		// Once mine gives its values back, the other thread can claim A and B.
		HandlerValidationUtil.processAfterInvoke(mine);
		assertEquals(0, errorsOnOther("A", "B"));
	}

	@Test
	void validatorsOfTheSecondKindShareTheClaimsOfOneName() {
		// This validator holds X until processAfterInvoke further down.
		IHandlerValidator<UniqueHandlerValidation> mine = createUniqueHandlerValidator2("stock", "save", null, null);
		assertTrue(mine.validate("X").getErrors().isEmpty());
		// Y and X together fail on X, and Y, claimed in that failed batch, is given back: the next
		// call can take Y.
		assertEquals(1, errorsOf2("stock", "Y", "X"));
		assertEquals(0, errorsOf2("stock", "Y"));
		// Claims are kept per name, so X under other does not clash.
		assertEquals(0, errorsOf2("other", "X"));

		mine.processAfterInvoke();
		// After mine gives X back, another validator of the same name can claim it.
		assertEquals(0, errorsOf2("stock", "X"));
	}

	@Test
	void skipAndBlankValuesValidateNothing() {
		// The skip flag true, or only blank values, makes validate return null instead of a
		// result.
		assertNull(createUniqueHandlerValidator2("skip", "save", "true", null).validate("S"));
		assertNull(createUniqueHandlerValidator2("skip", "save", null, null).validate(" ", ""));
		// The shared validator honours the skip flag too until removeSkipValidation clears it.
		IHandlerValidator<UniqueHandlerValidation> shared = createUniqueHandlerValidator("skip", "save", "true", null);
		assertNull(shared.validate("S"));
		// S was never claimed while skipping, so it validates without error.
		shared.removeSkipValidation();
		assertEquals(0, errorsOf2("skip", "S"));
		// A validator built directly, with no name set, validates nothing.
		assertNull(new UniqueHandlerValidator2(new DefaultConcurrentCollectionManager()).validate("S"));
	}

	@Test
	void parallelCheckClaimsEveryValueInTheCallersMap() throws Exception {
		Fixture.PROPS.put("unique.validation.parallel", true);
		try {
			// The pool's threads start on the other caller, while it validates a name of its own.
			String[] values = IntStream.range(0, 400).mapToObj(i -> "P" + i).toArray(String[]::new);
			assertEquals(0, errorsOnOther(values));
			// The cast reaches getUniqueValueMap, which holds the values this validator claimed.
			UniqueHandlerValidator mine = (UniqueHandlerValidator) createUniqueHandlerValidator("parallel", "save", null, null);
			assertTrue(mine.validate(values).getErrors().isEmpty());
			// All 400 values land in this caller's map even when checked on the parallel pool.
			assertEquals(new HashSet<>(Arrays.asList(values)), mine.getUniqueValueMap().keySet());
			mine.processAfterInvoke();
		} finally {
			Fixture.PROPS.remove("unique.validation.parallel");
		}
	}

	@Test
	void insideATransactionValuesAreGivenBackWhenItCompletes() {
		// PlainTransactionManager starts real transaction synchronization without a resource
		// behind it.
		new TransactionTemplate(new PlainTransactionManager()).executeWithoutResult(status -> {
			IHandlerValidator<UniqueHandlerValidation> mine = createUniqueHandlerValidator2("pay", "save", null, null);
			mine.validate("T");
			// Inside the transaction, processAfterInvoke does not give T back yet, so the next
			// check clashes.
			mine.processAfterInvoke();
			assertEquals(1, errorsOf2("pay", "T"));
		});
		// Once the transaction completes, T is given back and can be claimed again.
		assertEquals(0, errorsOf2("pay", "T"));
	}
}

/*
 * DefaultConcurrentCollectionManager instances share their maps by name. Given entries that hold
 * timestamps, renewAndRemoveMap renews an entry 40 seconds old, leaves one 50 seconds old as it
 * is, and removes one 60 seconds old.
 */
package com.lc.ibps.base.framework.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.SystemClock;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CollectionManagerTest {

	@Test
	void mapsAreSharedByNameAndRenewedOrRemovedByAge() {
		Map<String, Long> map = new DefaultConcurrentCollectionManager().getMap("ages");
		// A second, separate instance returns the same map, so the registry is shared across
		// instances.
		assertSame(map, new DefaultConcurrentCollectionManager().getMap("ages"));
		assertTrue(new DefaultConcurrentCollectionManager().getMapNames().contains("ages"));

		long now = SystemClock.now();
		map.put("40s", now - 40_000L);
		map.put("50s", now - 50_000L);
		map.put("60s", now - 60_000L);
		// Ages are measured from SystemClock.now, the same clock used to build these stamps.
		new DefaultConcurrentCollectionManager().renewAndRemoveMap();

		// The 40-second stamp is renewed to at least now, the 50-second one is unchanged and the
		// 60-second one is gone. The limits lie between those ages.
		assertTrue(map.get("40s") >= now);
		assertEquals(now - 50_000L, map.get("50s"));
		assertFalse(map.containsKey("60s"));
	}
}

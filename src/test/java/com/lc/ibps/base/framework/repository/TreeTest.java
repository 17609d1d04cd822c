/*
 * Checks convertToTree on TreeType rows given in any order. A depth-1 row whose parent id is "0"
 * becomes a root, and each other row is added to its parent's subs. A row whose parent is absent
 * is left out together with its descendants. Roots and children keep their input order.
 */
package com.lc.ibps.base.framework.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.framework.Fixture.UserPo;
import com.lc.ibps.base.framework.Fixture.UserRepository;
import com.lc.ibps.base.framework.persistence.entity.TreeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TreeTest {

	/**
	 * Node records each row that convertToTree hands to addSub, so the nesting can be checked.
	 */
	static class Node extends UserPo implements TreeType<UserPo> {
		private static final long serialVersionUID = 1L;
		final Integer depth;
		final String parentId;
		final List<UserPo> subs = new ArrayList<>();

		Node(String id, Integer depth, String parentId) {
			super(id, id);
			this.depth = depth;
			this.parentId = parentId;
		}

		@Override
		public Integer getDepth() {
			return depth;
		}

		@Override
		public String getParentId() {
			return parentId;
		}

		@Override
		public void addSub(UserPo sub) {
			subs.add(sub);
		}
	}

	@Test
	void rowsNestByDepthAndParentAndOrphansDropWithTheirDescendants() {
		// Depth 1 with parent id "0" makes a root.
		Node root = new Node("root", 1, "0");
		Node child = new Node("child", 2, "root");
		Node sibling = new Node("sibling", 2, "root");
		Node grandchild = new Node("grandchild", 3, "child");
		// The parent gone is not in the input, so orphan and orphanChild are both left out and
		// orphan gets no subs.
		Node orphan = new Node("orphan", 2, "gone");
		Node orphanChild = new Node("orphanChild", 3, "orphan");
		Node other = new Node("other", 1, "0");

		// The input lists children before their parents, so the nesting cannot depend on parents
		// coming first.
		List<UserPo> tree = new UserRepository().convertToTree(Arrays.asList(grandchild, orphanChild, child, root, orphan, sibling, other));

		// root precedes other and child precedes sibling in the input, and the output keeps that
		// order.
		assertEquals(Arrays.asList(root, other), tree);
		assertEquals(Arrays.asList(child, sibling), root.subs);
		assertEquals(Arrays.asList(grandchild), child.subs);
		assertTrue(orphan.subs.isEmpty());
		// A list with one row that is not a TreeType gives an empty result, even though root alone
		// would form a tree.
		assertTrue(new UserRepository().convertToTree(Arrays.asList(root, new UserPo("plain", "p"))).isEmpty());
	}
}

/*
 * Tree node that, when built with a comparator, re-sorts its parent's children by comparing their
 * data, so siblings stay in comparator order as nodes are created.
 */
package com.jalvilia.rapiddeploy.web.model;

import java.util.Comparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class SortedTreeNode<T> extends DefaultTreeNode<T> {
	private static final long serialVersionUID = -4088345336925913330L;

	public SortedTreeNode() {
		super();
	}

	public SortedTreeNode(final T data, final TreeNode<T> parent, final Comparator<T> comparator) {
		super(data, parent);
		sortParent(comparator);
	}

	/**
	 * Unlike the two-argument form, this one only sorts when the parent is itself a
	 * SortedTreeNode.
	 */
	public SortedTreeNode(final String type, final T data, final TreeNode<T> parent, final Comparator<T> comparator) {
		super(type, data, parent);

		if (parent instanceof SortedTreeNode) {
			sortParent(comparator);
		}
	}

	/**
	 * Does nothing without a parent, a comparator or at least two children. Otherwise it sorts a
	 * copy, empties the live child list by removing its head childCount times, then refills it in
	 * sorted order.
	 */
	protected void sortParent(final Comparator<T> comparator) {
		if ((getParent() == null) || (comparator == null) || (getParent().getChildren() == null)
				|| (getParent().getChildCount() <= 1)) {
			return;
		}

		final Comparator<TreeNode<T>> nodeComparator = new Comparator<TreeNode<T>>() {
			@Override
			public int compare(final TreeNode<T> o1, final TreeNode<T> o2) {
				if ((o1 == null) || (o1.getData() == null) || (o2 == null) || (o2.getData() == null)) {
					return 0;
				}

				return comparator.compare(o1.getData(), o2.getData());
			}
		};

		// A stable sort of a copied list keeps children the comparator sees as equal, including
		// those with null data, in their existing order.
		final List<TreeNode<T>> sortedSet = new ArrayList<>(getParent().getChildren());
		Collections.sort(sortedSet, nodeComparator);

		final int size = getParent().getChildCount();
		final TreeNode<T> parent = getParent();
		for (int i = 0; i < size; i++) {
			parent.getChildren().remove(0);
		}

		parent.getChildren().addAll(sortedSet);
	}
}

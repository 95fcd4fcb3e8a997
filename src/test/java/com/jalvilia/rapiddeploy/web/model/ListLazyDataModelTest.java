package com.jalvilia.rapiddeploy.web.model;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.domain.security.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * The list-backed table models, loaded as a table loads them: one page, sorted by a column.
 */
public class ListLazyDataModelTest {

	private static List<Group> groups(String... descriptions) {
		List<Group> groups = new ArrayList<Group>();
		for (String description : descriptions) {
			Group group = new Group();
			group.setName("g" + groups.size());
			group.setDescription(description);
			groups.add(group);
		}
		return groups;
	}

	private static List<String> loadSorted(AbstractListLazyDataModel<Group> model, int first, int pageSize) {
		Map<String, SortMeta> byDescription = Map.of("description",
				SortMeta.builder().field("description").order(SortOrder.ASCENDING).build());
		return model.load(first, pageSize, byDescription, Map.of()).stream().map(Group::getDescription)
				.collect(Collectors.toList());
	}

	@Test
	public void aSortedSelectableTableIsOrderedAcrossItsPages() {
		SelectableArrayListLazyDataModel<Group> model = new SelectableArrayListLazyDataModel<Group>(null,
				groups("d", "c", "b", "a")) {
			private static final long serialVersionUID = 1L;

			@Override
			public List<Group> getSelectedList() {
				return new ArrayList<Group>();
			}
		};

		assertEquals(List.of("a", "b"), loadSorted(model, 0, 2));
		assertEquals(List.of("c", "d"), loadSorted(model, 2, 2));
	}

	@Test
	public void rowsWithoutAValueSortFirst() {
		assertEquals(Arrays.asList(null, "a", "b"),
				loadSorted(new ArrayListLazyDataModel<Group>(null, groups("b", null, "a")), 0, 10));
	}
}

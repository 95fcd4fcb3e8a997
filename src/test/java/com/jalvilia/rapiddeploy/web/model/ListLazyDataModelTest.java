package com.jalvilia.rapiddeploy.web.model;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.web.managedbean.admin.JobPackageAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.environmentManagement.EnvironmentCreationAdminBean;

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

	@Test
	public void aPackageTableIsOrderedByItsSortedColumn() {
		JobPackageAdminBean bean = mock(JobPackageAdminBean.class);
		when(bean.getLoadedPackages()).thenReturn(new ArrayList<DeploymentPackage>(List.of(
				new DeploymentPackage("crm-1.1", null, false), new DeploymentPackage("crm-1.0", null, false))));
		Map<String, SortMeta> byName = Map.of("packagename",
				SortMeta.builder().field("packagename").order(SortOrder.ASCENDING).build());

		assertEquals(List.of("crm-1.0", "crm-1.1"), new DeploymentPackageLazyDataModel(bean, null)
				.load(0, 10, byName, Map.of()).stream().map(DeploymentPackage::getPackagename).collect(Collectors.toList()));
	}

	@Test
	public void aNewTargetsPropertyTableShowsTheBeansPropertiesOnly() {
		EnvironmentCreationAdminBean bean = mock(EnvironmentCreationAdminBean.class);
		when(bean.getSelectedProject()).thenReturn(new Project());
		when(bean.getSelectedList()).thenReturn(new ArrayList<EnvironmentProperty>(List.of(new EnvironmentProperty("@@PORT@@", "8080"))));
		EnvironmentPropertyLazyDataModel model = new EnvironmentPropertyLazyDataModel(null, bean);

		model.load(0, 10, Map.of(), Map.of());
		assertEquals(List.of("@@PORT@@"), model.load(0, 10, Map.of(), Map.of()).stream().map(EnvironmentProperty::getKey)
				.collect(Collectors.toList()));
		assertEquals(1, model.getRowCount());
	}
}

/*
 * Contract for a CRUD page bean over objects of type T, backed by a PrimeFaces lazy data model of
 * V rows, with component client ids it can get and set.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import org.primefaces.model.LazyDataModel;

public interface CrudInterface<T, V>{
	
	public boolean create();
	
	public boolean update();
	
	public boolean delete();
	
	public void reset();
	
	public T setAdditionalObjectParams(T object, boolean delete);
	
	public String redirectToDetailForm();
	
	public String getDialogClientId();
	
	public String getMasterDetailClientId();
	
	public void setDialogClientId(String clientId);
	
	public void setMasterDetailClientId(String clientId);
	
	public LazyDataModel<V> getLazyPropertyModel();

}

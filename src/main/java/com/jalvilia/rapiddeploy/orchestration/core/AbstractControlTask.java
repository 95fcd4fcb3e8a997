package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;

import java.io.File;
import java.util.Map;

public abstract class AbstractControlTask extends AbstractJalviLiaTask{
	@SuppressWarnings({"PMD.EmptyWhileStmt", "PMD.AvoidInstantiatingObjectsInLoops"})
	public String checkPath(String path) throws Exception {
		final File file=new File(path);
		String fullPath=path;
		if(file.isDirectory()) {
			fullPath = file.getAbsolutePath();			
		} 
		return fullPath;
	}
		
	@Override
	protected void cleanUp(Map<String, Object> jobParameterMap, Throwable error) {
		// The forceClean flag is set before the parent clean-up runs so that clean-up can see it.
		try {
			addJobParameter("forceClean", Boolean.TRUE.toString());
			// The five-second pause comes before the parent clean-up. If the thread is
			// interrupted, the interruption is logged, super.cleanUp still runs and the interrupt status is restored.
			Thread.sleep(5000);
			super.cleanUp(jobParameterMap, error);
		} catch (InterruptedException e) {
			getLog().error(e.getMessage(),e);
			try {
				super.cleanUp(jobParameterMap, error);
			} finally {
				Thread.currentThread().interrupt();
			}
		}
	}	
}

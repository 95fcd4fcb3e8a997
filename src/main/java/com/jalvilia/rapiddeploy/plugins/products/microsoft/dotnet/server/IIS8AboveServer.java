/*
 * Reuses every appcmd.exe command of IIS7Server and replaces only feature installation and removal
 * with dism.exe, giving one command per module instead of one PKGMGR.EXE command for all.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IIS8AboveServer extends IIS7Server {

	@Override
	public List<String> getInstallCommands(String[] modules, String customParams, boolean notRestart){
		List<String> cmds = new ArrayList<String>();

		if (modules!=null){

			StringBuilder cmd;

			//One dism command per module
			for (String module : modules) {
				cmd = new StringBuilder();

				cmd.append("dism.exe /Online");

				if (StringUtils.isNotBlank(module)){
					cmd.append(" /Enable-Feature /FeatureName:").append(module.trim()).append(" /ALL");
					
					if (notRestart)
						cmd.append(" /NoRestart");
				}

				if (StringUtils.isNotBlank(customParams))
					cmd.append(" ").append(customParams);

				cmds.add(cmd.toString());
			}
		}

		return cmds;
	}

	@Override
	public List<String> getUninstallCommands(String[] modules, String customParams, boolean notRestart) {
		List<String> cmds = new ArrayList<String>();

		if (modules!=null){

			//One dism command per module
			StringBuilder cmd;

			for (String module : modules) {
				cmd = new StringBuilder();

				cmd.append("dism.exe /Online");

				if (StringUtils.isNotBlank(module)){
					cmd.append(" /Disable-Feature /FeatureName:").append(module.trim());
					
					if (notRestart)
						cmd.append(" /NoRestart");
				}

				if (StringUtils.isNotBlank(customParams))
					cmd.append(" ").append(customParams);

				cmds.add(cmd.toString());
			}
		}

		return cmds;
	}

}

/*
 * Runs a batch job from key=value command-line arguments and reports an integer return code. main
 * calls _main, which builds the argument map through the inherited getCommandArguments, requires
 * definition and log4j entries, loads the definition, adds any Server given to the two-argument
 * main under "server", and hands the map to _runBatch. retCode starts at 0 and is only changed, to
 * 255, when _main catches a Throwable, so callers read 0 unless that happens.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.task.core.AbstractJobRunner;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*****************************************************************************/

public class JobRunner extends AbstractJobRunner {
	/***************************************************************************/
	//
	// class variables
	//

	private static final Log log = LogFactory.getLog(JobRunner.class);

	/***************************************************************************/
	
	//
	// Instance variables
	//

	private int retCode = 0;
	/**
	 * Set only by main(String[], Server); when non-null, _main passes it to the batch under the
	 * "server" key.
	 */
	private Server server;

	/***************************************************************************/
	//
	// Constructors
	//

	public JobRunner() {
		// Default job name with no log4j file.
		super("mv-orchestration", null);
	}
	
	public JobRunner(String jobName, String log4jFile) {
		super(jobName, log4jFile);
	}

	/***************************************************************************/

	//
	// Instance Methods
	//
	
	/***************************************************************************/

	public int main(String[] args) {
		HashMap<String, String> argumentMap = getArguments(args);
		String jobName = "rapiddeploy-generic-batch";
		if (argumentMap.containsKey("name")) {
			jobName = argumentMap.get("name");
		}
	    // The parsed argument map above is not passed on; _main parses the raw arguments again
	    // itself.
	    _main(args);
	    return (retCode);
	}

	/***************************************************************************/

	public int main(String[] args, Server server) {
		// Stored before delegating so _main sees it; it stays set for any later call on the same
		// instance.
		this.server = server;
	    return(main(args));
	}

	/***************************************************************************/

	private static HashMap<String, String> getArguments(String[] arguments) {
		HashMap<String, String> argumentMap = new HashMap<String, String>(arguments.length);
		for (String element : arguments) {
			// Only the first two pieces of each split are used, so "a=b=c" gives key "a" with
			// value "b"; an element with no "=" is warned about and skipped.
			String[] pair = element.split("=");
			if (pair != null && pair.length > 1) {
				argumentMap.put(pair[0], pair[1]);
			}
			else {
				log.warn("Wrong format of an argument: " + element + " - "
				        + JobRunner.class.getSimpleName() + " expects arguments: arg=value");
			}
		}
		return (argumentMap);
	}

	/***************************************************************************/

	public void _main(String[] arguments) {
		try {
			Map<String, Object> map = getCommandArguments(arguments);
			// A null map is treated as missing arguments; the exception is caught below and turns
			// into return code 255.
			if(map == null)
			{
				throw new Exception("You need to supply at least one key=value pair on the command line arguments that contains the Batch Definition file.  Please supply a definition=dir/my-xml-def.xml key=value pair argument!");
			}
			if(!map.containsKey("definition"))
			{
				throw new Exception("A JalviLia Batch Definition file was not supplied.  Please supply a definition=dir/my-xml-def.xml command line argument!");
			}
			// The definition is loaded from the map first, and the result is then stored back
			// under MvBatchDefinition.ID so the batch receives it with the other arguments.
			setDefinition(map);
			map.put(MvBatchDefinition.ID, getDefinition());

			// Checked only after setDefinition has run, so a missing log4j entry still fails the
			// job after the definition is loaded.
			if(!map.containsKey("log4j"))
			{
				throw new Exception("A Log4J properties file was not supplied.  Please supply a log4j=dir/log4j.properties command line argument!");
			}
			
			if (this.server != null) {
				map.put("server", this.server);
			}
			
			_runBatch(map, true);
		}
		catch(Throwable e)
		{
			if (log != null) {
				log.fatal("Processing Exception: " + e.getMessage(), e);
			} else {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			// 255 marks a failure caught here, apart from the 200 that callers set when main
			// itself throws.
			retCode = 255;
		}
		log.debug("Return Code = " + retCode);
	}

	/*****************************************************************************/

	protected Log getLog(){
        // Hands the base class this class's own logger.
        return(log);
    }
}

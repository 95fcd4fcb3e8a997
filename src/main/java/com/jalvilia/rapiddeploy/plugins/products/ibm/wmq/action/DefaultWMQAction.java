/*
 * Applies or captures mqsc definitions for every queue manager in a repository and hands the
 * per-queue-manager work to the mqsc handler. updateQmgr deploys each queue manager in turn.
 * snapshotQmgrPackage gathers the handler's output for each into one text with comment banners.
 * writeSnapshotQmgrPackage turns such text back into a tokenised file using the first queue
 * manager's connection details.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.action;

import com.jalvilia.rapiddeploy.domain.wmq.QmgrRepository;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.domain.wmq.WMQRepository;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.handler.DefaultMqscHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class DefaultWMQAction {

    private final QmgrRepository qmgrRepository;
    private final DefaultMqscHandler mqscHandler;

    public DefaultWMQAction(QmgrRepository qmgrRepository, DefaultMqscHandler mqscHandler) {
        this.qmgrRepository = qmgrRepository;
        this.mqscHandler = mqscHandler;
    }

    /**
     * Queue managers are processed in repository order. The first failure is rethrown with the
     * queue manager's name added, so later ones are not deployed while earlier ones stay deployed.
     */
    public void updateQmgr() {
        for (QueueManager qmgr : qmgrRepository.getQmgrs()) {
            try {
                mqscHandler.deployMqsc(qmgr);
            } catch (RapidDeployException e) {
                throw new RapidDeployException("Error while updating Queue Manager " + qmgr.getName() + ": "
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * The result starts with a newline, then holds for each queue manager a three-line header, the
     * handler's output and a three-line footer. Each banner line starts with "*", which mqsc
     * treats as a comment. An empty repository yields just "\n".
     */
    public String snapshotQmgrPackage() {

        // A new line
        String mqsc = "\n";

        for (QueueManager qmgr : qmgrRepository.getQmgrs()) {
            try {
                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                mqsc = mqsc.concat("* ============================= START OF QUEUE MANAGER SNAPSHOT FOR : " + qmgr.getName()
                        + " =============================\n");
                mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
                mqsc = mqsc.concat(mqscHandler.deployMqsc(qmgr, Boolean.valueOf(true)));
            } catch (RapidDeployException e) {
                throw new RapidDeployException("Error while snapshotting Queue Manager " + qmgr.getName() + ": "
                        + e.getMessage(), e);
            }
            // The footer sits outside the try, but it is only reached when the handler returned
            // normally, since the catch always rethrows.
            mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
            mqsc = mqsc.concat("* ============================= END OF QUEUE MANAGER SNAPSHOT FOR : " + qmgr.getName()
                    + " =============================\n");
            mqsc = mqsc.concat("* ___________________________________________________________________________________________________________________________________________________\n");
        }

        return mqsc;
    }

    public void writeSnapshotQmgrPackage(File snapshotQueueManagerFile, String mqsc) throws IOException {

        WMQRepository wmqr = new WMQRepository();

        // Only the first queue manager supplies the name, host, port and channel, even when the
        // text holds snapshots of several.
        wmqr.setQueueManager(qmgrRepository.getFirstQmgr().getName());
        wmqr.setHost(qmgrRepository.getFirstQmgr().getQmgrHostName());
        wmqr.setPort(Integer.toString(qmgrRepository.getFirstQmgr().getQmgrPort()));
        wmqr.setChannel(qmgrRepository.getFirstQmgr().getSvrConnChl());

        Reader mqscReader = new StringReader(mqsc);
        wmqr.loadFile(mqscReader);

        // We can now inject the standard tokens into the file. (i.e. turn them back from strings into tokens)
        FileServices.createFile(snapshotQueueManagerFile, wmqr.getMqscWithTokens());
    }
}

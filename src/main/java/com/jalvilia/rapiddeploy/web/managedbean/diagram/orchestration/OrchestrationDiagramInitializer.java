package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;

import java.util.List;

import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;
import org.primefaces.model.diagram.connector.Connector;
import org.primefaces.model.diagram.connector.FlowChartConnector;
import org.primefaces.model.diagram.overlay.ArrowOverlay;

/**
 * The Class OrchestrationDiagramInitializer.
 */
public class OrchestrationDiagramInitializer {

    /**
     * Initialize model. default arrow and default connector.
     * 
     * @param model
     *            the model
     */
    public static void initializeModel(DefaultDiagramModel model) {
        // Clear first so that calling this again does not stack a second arrow overlay on the
        // model's default overlays.
        model.clear();
        // A negative limit takes away the per-endpoint connection cap, so one element can feed any
        // number of branches.
        model.setMaxConnections(-1);
        model.getDefaultConnectionOverlays().add(createDefaultArrowOverlay());
        model.setDefaultConnector(initializeDefaultConnector());
    }

    /**
     * Initialize default connector.
     * 
     * @return the connector
     */
    private static Connector initializeDefaultConnector() {
        Connector defaultConnector = new FlowChartConnector();
        defaultConnector.setPaintStyle("{stroke:'#0B0B3B',strokeWidth:1}");
        defaultConnector.setHoverPaintStyle("{stroke:'#161674'}");
        return defaultConnector;
    }

    /**
     * Creates the default arrow overlay.
     * 
     * @return the arrow overlay
     */
    public static ArrowOverlay createDefaultArrowOverlay() {
        // The first two arguments are the arrow's width and length (6 by 6); a foldback of 1 keeps
        // the arrow head a flat triangle.
        ArrowOverlay arrowOverlay = new ArrowOverlay(6, 6, 1, 1);
        arrowOverlay.setFoldback(1);
        return arrowOverlay;
    }

    /**
     * Prepare initial diagram state for canvas draw generation top failure branch and its tasks folder starts from X.
     * 
     * @param failureBranches
     *            the failure branches
     * @return the diagram generator state
     */
    public static DiagramGeneratorState prepareInitialDiagramState(List<MvFailureBranch> failureBranches) {
        // Each failure branch shifts the main flow 15 units to the right so the branches drawn on
        // its left never overlap it. For example, 2 branches start the flow at x = 5 + 2 * 15 =
        // 35.
        int x = 5 + failureBranches.size() * 15;
        int y = 3;
        // A null start element means the first element drawn gets no incoming connector.
        Element fromElement = null;
        return new DiagramGeneratorState(x, y, fromElement);
    }

}

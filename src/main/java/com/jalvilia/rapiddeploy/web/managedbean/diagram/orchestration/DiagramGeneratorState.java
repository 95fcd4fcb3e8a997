package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import org.primefaces.model.diagram.Element;

/**
 * Where the orchestration diagram generator stands while it lays out the elements: the position of the next element
 * and the element last added, which the next one is connected to.
 */
public class DiagramGeneratorState {

    private int x;
    private int y;
    private Element lastElement;

    public DiagramGeneratorState(int x, int y, Element lastElement) {
        this.x = x;
        this.y = y;
        this.lastElement = lastElement;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Element getLastElement() {
        return lastElement;
    }

    public void setLastElement(Element lastElement) {
        this.lastElement = lastElement;
    }
}

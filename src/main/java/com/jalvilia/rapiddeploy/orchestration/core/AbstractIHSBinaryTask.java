/*
 * Declares an abstract subclass of AbstractWebSphereBinaryTask that adds no members of its own.
 */
package com.jalvilia.rapiddeploy.orchestration.core;

public abstract class AbstractIHSBinaryTask extends AbstractWebSphereBinaryTask {

}

package com.jalvilia.rapiddeploy.domain.deploy.pojo;

/**
 * A node of the orchestration tree that stands for an element of the orchestration definition.
 */
public interface OrchestrationNode<T> {

	T getOriginalObject();
}

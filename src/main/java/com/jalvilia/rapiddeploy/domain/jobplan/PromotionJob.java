package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A job that promotes a version of a project from the build store to the promotion store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PromotionJob extends AbstractJob {
	private static final long serialVersionUID = 1L;
}

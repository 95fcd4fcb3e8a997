package com.jalvilia.rapiddeploy.faces.upload;

import jakarta.el.ValueExpression;
import jakarta.faces.component.UINamingContainer;

public class StreamerNamingContainer extends UINamingContainer {

	public String getFamily() {
		return "jakarta.faces.NamingContainer";
	}

	public String getPrepareUrl() {
		// Requires a "value" attribute bound as an expression; without one this throws
		// NullPointerException.
		ValueExpression valueVE = getValueExpression("value");
		String veString = valueVE.getExpressionString();
		return StreamPhaseListener.prepareUrl(veString);
	}

}

package com.jalvilia.rapiddeploy.utilities.config;

import java.io.IOException;
import java.io.InputStream;

public class JarInputStream extends java.util.jar.JarInputStream {

	public JarInputStream(InputStream in) throws IOException {
		super(in);
	}
}

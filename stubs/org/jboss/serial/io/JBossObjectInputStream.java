// Stand-in for the JBoss Serialization library (not on Maven Central) that the remoting transport looks up: plain Java deserialisation.
package org.jboss.serial.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class JBossObjectInputStream extends ObjectInputStream {

	public JBossObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
}

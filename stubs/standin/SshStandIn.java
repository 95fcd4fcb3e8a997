package standin;

import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.auth.pubkey.RejectAllPublickeyAuthenticator;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the SSH server of a target (sshd), for the SSH tasks and the SSH transport, on Apache
 * MINA SSHD. Listens on 127.0.0.1:PORT and keeps its host key in ssh-standin-hostkey.ser of the
 * current folder. Admits USER with PASSWORD (any other password is refused) and, if given, with the
 * public keys of AUTHORIZED_KEYS. Runs each command through "$SHELL -c" (the stand-in's own user and
 * login shell, as sshd does; sh without SHELL) and returns its exit status; serves scp and SFTP on the local file system.
 * Run: java -cp ... standin.SshStandIn PORT USER PASSWORD [AUTHORIZED_KEYS]
 */
public class SshStandIn {

	private static final String SHELL = System.getenv().getOrDefault("SHELL", "sh");

	public static void main(String[] args) throws Exception {
		String user = args[1];
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(Integer.parseInt(args[0]));
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("ssh-standin-hostkey.ser")));
		server.setPasswordAuthenticator((name, password, session) -> user.equals(name) && args[2].equals(password));
		PublickeyAuthenticator keys = args.length > 3 ? new AuthorizedKeysAuthenticator(Paths.get(args[3]))
				: RejectAllPublickeyAuthenticator.INSTANCE;
		server.setPublickeyAuthenticator((name, key, session) -> user.equals(name) && keys.authenticate(name, key, session));
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(
				(channel, command) -> new ProcessShellFactory(command, SHELL, "-c", command).createShell(channel)).build());
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		System.out.println("SSH stand-in on 127.0.0.1:" + server.getPort() + " for user " + user);
		Thread.currentThread().join();
	}
}

// Stand-in for the WebLogic Scripting Tool (WLST, "java weblogic.WLST <script> <arguments>"), which is not available
// here. It runs no script: it appends its arguments and the contents of every argument that names a file (the script,
// the configuration it is given) to $STUB_BIN_LOG (default /tmp/stub-bin.log), prints the same and exits 0.
package weblogic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class WLST {

	public static void main(String[] args) throws IOException {
		StringBuilder record = new StringBuilder("weblogic.WLST ").append(String.join(" ", args)).append('\n');
		for (String arg : args) {
			Path file = Paths.get(arg);
			if (!arg.isEmpty() && Files.isRegularFile(file)) {
				record.append("--- ").append(arg).append('\n').append(Files.readString(file)).append("---\n");
			}
		}
		String log = System.getenv("STUB_BIN_LOG");
		Files.write(Paths.get(log != null ? log : "/tmp/stub-bin.log"), record.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.print(record);
	}
}

// Stand-in for the WebLogic installer jar (not available here); the tries package it as a jar with this class as its
// Main-Class. Run as "java -jar <jar> -mode=silent -silent_xml=<file> -log=<file>", it installs nothing: it writes its
// arguments and the silent input file it was given to the -log file (and to standard output) and exits 0.
package weblogic.installer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInInstaller {

	public static void main(String[] args) throws IOException {
		StringBuilder record = new StringBuilder("installer arguments: ").append(String.join(" ", args)).append('\n');
		Path log = null;
		for (String arg : args) {
			if (arg.startsWith("-silent_xml=")) {
				record.append("silent input:\n").append(Files.readString(Paths.get(arg.substring("-silent_xml=".length())))).append('\n');
			} else if (arg.startsWith("-log=")) {
				log = Paths.get(arg.substring("-log=".length()));
			}
		}
		System.out.print(record);
		if (log != null) {
			Files.write(log, record.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}

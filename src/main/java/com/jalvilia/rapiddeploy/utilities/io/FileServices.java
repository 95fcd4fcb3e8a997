package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.GUnzip;
import org.apache.tools.ant.taskdefs.GZip;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Tar;
import org.apache.tools.ant.taskdefs.Untar;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.TimeComparison;
import org.apache.tools.ant.types.selectors.DateSelector;
import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * File and directory operations on this machine. Failures are thrown as RapidDeployException unless
 * a method says otherwise.
 */
public class FileServices {

	private static final Log log = LogFactory.getLog(FileServices.class);

	/** Extensions of files whose content can be shown and edited as text. */
	private static final List<String> TEXT_EXTENSIONS = Arrays.asList("txt", "xml", "properties", "py", "jy", "sh",
			"bat", "cmd", "ps1", "conf", "cfg", "ini", "json", "yaml", "yml", "log", "mqsc", "sql", "jacl", "html", "htm",
			"css", "js", "groovy", "java", "csv", "md", "xsl", "xsd", "wsdl", "mf", "policy", "tcl", "rb", "pp", "tf");

	// ---------------------------------------------------------------- reading and writing

	public static String readFileAsString(File file) {
		try {
			return FileUtils.readFileToString(file, Charset.defaultCharset());
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read file " + file + ": " + e.getMessage(), e);
		}
	}

	public static ArrayList<String> readFile(String path) {
		try {
			return new ArrayList<String>(FileUtils.readLines(new File(path), Charset.defaultCharset()));
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read file " + path + ": " + e.getMessage(), e);
		}
	}

	/** Replaces the content of the file, creating it and its parent directories when needed. */
	public static void setContents(File file, String contents) {
		try {
			FileUtils.writeStringToFile(file, contents, Charset.defaultCharset());
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Appends to the file, creating it and its parent directories when needed. */
	public static void addContents(File file, String contents) throws IOException {
		FileUtils.writeStringToFile(file, contents, Charset.defaultCharset(), true);
	}

	public static void createFile(File file, String contents) {
		setContents(file, contents);
	}

	/**
	 * Creates an empty file (and its parent directories) unless it exists, and sets its permissions as
	 * File.setReadable/setWritable/setExecutable do, for the owner only or for everybody.
	 */
	public static void createFile(File file, boolean readable, boolean writable, boolean executable, boolean ownerOnly)
			throws IOException {
		if (file.getParentFile() != null) {
			FileUtils.forceMkdir(file.getParentFile());
		}
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Cannot create file " + file);
		}
		file.setReadable(readable, ownerOnly);
		file.setWritable(writable, ownerOnly);
		file.setExecutable(executable, ownerOnly);
	}

	/** Writes the lines to the file, replacing its content. */
	public static void writeToFile(List<String> lines, File file) {
		writeLines(lines, file, false);
	}

	public static void appendToFileFromStringArray(ArrayList<String> lines, File file) {
		writeLines(lines, file, true);
	}

	private static void writeLines(List<String> lines, File file, boolean append) {
		try {
			FileUtils.writeLines(file, Charset.defaultCharset().name(), lines, append);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write file " + file + ": " + e.getMessage(), e);
		}
	}

	public static void writeStreamToFile(File file, InputStream in) {
		try {
			FileUtils.copyInputStreamToFile(in, file);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Writes the stream into an existing or new file. */
	public static void copyFile(File file, InputStream in) {
		writeStreamToFile(file, in);
	}

	public static String streamToString(InputStream in) throws IOException {
		try {
			return IOUtils.toString(in, Charset.defaultCharset());
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static InputStream stringToStream(String text) {
		return new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
	}

	public static Properties loadPropertiesByFile(File file, boolean failOnError) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			if (failOnError) {
				throw new RapidDeployException("Cannot load properties from " + file + ": " + e.getMessage(), e);
			}
			log.error("Cannot load properties from " + file + ": " + e.getMessage());
		}
		return properties;
	}

	/** Java-serialises the object into the file. */
	public static void writeObject(File file, Object object) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write object to " + file + ": " + e.getMessage(), e);
		}
	}

	public static Object readObject(File file) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RapidDeployException("Cannot read object from " + file + ": " + e.getMessage(), e);
		}
	}

	/** Reads the whole file while holding a shared lock on it, so no writer changes it meanwhile. */
	public static byte[] lockReadFromFile(File file) throws IOException {
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
				FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) {
			ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
			while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
				// reads until full or end of file
			}
			return buffer.array();
		}
	}

	/** Replaces the content of the file while holding an exclusive lock on it. */
	public static void lockWriteToFile(byte[] data, File file) throws IOException {
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lock = channel.lock()) {
			channel.truncate(0);
			ByteBuffer buffer = ByteBuffer.wrap(data);
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		}
	}

	/**
	 * Adds the complete lines found in the file after position to lines, and returns the number of
	 * bytes they took, so the next call starts where this one stopped.
	 */
	public static int tail(String path, long position, List<String> lines) {
		File file = new File(path);
		if (!file.isFile() || file.length() <= position) {
			return 0;
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(position);
			byte[] data = new byte[(int) Math.min(Integer.MAX_VALUE, raf.length() - position)];
			raf.readFully(data);
			int end = data.length;
			while (end > 0 && data[end - 1] != '\n') {
				end--;
			}
			for (String line : new String(data, 0, end, Charset.defaultCharset()).split("\r?\n")) {
				if (end > 0) {
					lines.add(line);
				}
			}
			return end;
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read file " + path + ": " + e.getMessage(), e);
		}
	}

	/** True when the file name has an extension of a text format that can be read into a String. */
	public static boolean isReadableToString(String fileName) {
		return TEXT_EXTENSIONS.contains(FilenameUtils.getExtension(fileName).toLowerCase());
	}

	// ---------------------------------------------------------------- copy, move, delete

	/** Copies a file or a directory tree to the target (into it when it is an existing directory). */
	public static void copy(File source, File target) throws IOException {
		copy(source, target, false);
	}

	/**
	 * Copies a file or a directory tree to the target (into it when the source is a file and the target
	 * an existing directory). With onlyIfNewer, files whose target is as new or newer are skipped.
	 */
	public static void copy(File source, File target, boolean onlyIfNewer) throws IOException {
		if (source.isDirectory()) {
			copyTree(source, target, onlyIfNewer);
		} else {
			File destination = target.isDirectory() ? new File(target, source.getName()) : target;
			if (!onlyIfNewer || !destination.exists() || source.lastModified() > destination.lastModified()) {
				FileUtils.copyFile(source, destination);
			}
		}
	}

	private static void copyTree(File sourceDir, File targetDir, boolean onlyIfNewer) throws IOException {
		FileUtils.forceMkdir(targetDir);
		File[] children = sourceDir.listFiles();
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				copyTree(child, new File(targetDir, child.getName()), onlyIfNewer);
			} else {
				copy(child, new File(targetDir, child.getName()), onlyIfNewer);
			}
		}
	}

	/** Writes the stream to the file; an existing file is replaced only when overwrite is true. */
	public static void copy(InputStream in, File target, boolean overwrite) {
		if (in == null) {
			throw new RapidDeployException("Nothing to copy to " + target + ": the source stream is missing.");
		}
		try {
			if (overwrite || !target.exists()) {
				FileUtils.copyInputStreamToFile(in, target);
			}
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write " + target + ": " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** Copies the directory into the target directory, as target/sourceName. */
	public static void copyDir(File sourceDir, File targetDir, boolean onlyIfNewer) throws IOException {
		copy(sourceDir, new File(targetDir, sourceDir.getName()), onlyIfNewer);
	}

	/** Copies a file into the target (a directory or a file); with keepExisting an existing target stays. */
	public static void copyFile(File source, File target, boolean keepExisting) throws IOException {
		File destination = target.isDirectory() ? new File(target, source.getName()) : target;
		if (keepExisting && destination.exists()) {
			log.info("Not overwriting existing file: " + destination);
			return;
		}
		copy(source, destination, false);
	}

	/** Copies the files selected by the Ant patterns, keeping their paths relative to sourceDir. */
	public static void copyRelativeFiles(File sourceDir, File targetDir, String includes, String excludes) throws IOException {
		for (String relative : scan(sourceDir, includes, excludes).getIncludedFiles()) {
			copy(new File(sourceDir, relative), new File(targetDir, relative), false);
		}
	}

	/** Copies source over destination: every file of source replaces the one at the same place. */
	public static void recursiveOverwrite(File source, File destination, boolean onlyIfNewer) throws IOException {
		copy(source, destination, onlyIfNewer);
	}

	public static void moveFile(File source, File target) {
		try {
			FileUtils.moveFile(source, target);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot move " + source + " to " + target + ": " + e.getMessage(), e);
		}
	}

	public static void moveDirectory(File source, File target) {
		try {
			FileUtils.moveDirectory(source, target);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot move " + source + " to " + target + ": " + e.getMessage(), e);
		}
	}

	public static void renameFile(File oldFile, File newFile) {
		if (!oldFile.renameTo(newFile)) {
			try {
				Files.move(oldFile.toPath(), newFile.toPath());
			} catch (IOException e) {
				throw new RapidDeployException("Cannot rename " + oldFile + " to " + newFile + ": " + e.getMessage(), e);
			}
		}
	}

	/** Deletes a file or a directory tree; a missing file is not an error. */
	public static void delete(File file) {
		delete(file, true);
	}

	/** Deletes a file or a directory tree; failures throw only when failOnError is true. */
	public static void delete(File file, boolean failOnError) {
		try {
			if (file.exists() || Files.isSymbolicLink(file.toPath())) {
				FileUtils.forceDelete(file);
			}
		} catch (IOException e) {
			if (failOnError) {
				throw new RapidDeployException("Cannot delete " + file + ": " + e.getMessage(), e);
			}
			log.warn("Cannot delete " + file + ": " + e.getMessage());
		}
	}

	public static void deleteDirectoryContents(File directory) {
		try {
			FileUtils.cleanDirectory(directory);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot empty directory " + directory + ": " + e.getMessage(), e);
		}
	}

	public static void createDirectory(File directory) throws IOException {
		FileUtils.forceMkdir(directory);
	}

	public static File createTempDirectory() {
		try {
			return Files.createTempDirectory("rd").toFile();
		} catch (IOException e) {
			throw new RapidDeployException("Cannot create a temporary directory: " + e.getMessage(), e);
		}
	}

	/** The path of name + extension in the temporary directory. */
	public static String createTempFileName(String name, String extension) {
		return OsUtils.getTmpDir() + File.separator + name + extension;
	}

	public static String createDateForFileName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	public static String createLogFileName(String directory, String name) {
		return directory + File.separator + name + "_" + createDateForFileName() + ".log";
	}

	/** Copies the file to file.yyyyMMdd_HHmmss next to it. */
	public static void backup(File file) throws IOException {
		FileUtils.copyFile(file, new File(file.getPath() + "." + createDateForFileName()));
	}

	/**
	 * Keeps the given number of numbered copies next to the file: file.1 is the newest, older ones move
	 * up by one and the oldest beyond the count is dropped.
	 */
	public static void backup(File file, Integer copies) throws IOException {
		for (int i = copies; i >= 1; i--) {
			File older = new File(file.getPath() + "." + i);
			if (i == copies) {
				FileUtils.deleteQuietly(older);
			} else if (older.exists()) {
				FileUtils.moveFile(older, new File(file.getPath() + "." + (i + 1)));
			}
		}
		FileUtils.copyFile(file, new File(file.getPath() + ".1"));
	}

	/**
	 * Copies the files of each classpath resource directory (key) bundled with the class into the given
	 * directory (value) under archiveRoot.
	 */
	public static void moveJarResourcesToArchive(Class<?> clazz, Map<String, String> locations, String archiveRoot) {
		for (Map.Entry<String, String> location : locations.entrySet()) {
			String resourceDir = StringUtils.removeEnd(StringUtils.removeStart(location.getKey(), "/"), "/");
			File targetDir = new File(archiveRoot, location.getValue());
			URL url = clazz.getClassLoader().getResource(resourceDir);
			if (url == null) {
				throw new RapidDeployException("Resource directory not found on the classpath: " + resourceDir);
			}
			try {
				if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						if (!entry.isDirectory() && entry.getName().startsWith(resourceDir + "/")) {
							try (InputStream in = jar.getInputStream(entry)) {
								FileUtils.copyInputStreamToFile(in,
										new File(targetDir, entry.getName().substring(resourceDir.length() + 1)));
							}
						}
					}
				} else {
					FileUtils.copyDirectory(new File(url.toURI()), targetDir);
				}
			} catch (IOException | URISyntaxException e) {
				throw new RapidDeployException("Cannot copy resources " + resourceDir + " to " + targetDir + ": " + e.getMessage(), e);
			}
		}
	}

	// ---------------------------------------------------------------- listing

	public static boolean isDirEmpty(File directory) {
		String[] names = directory.list();
		return names == null || names.length == 0;
	}

	public static boolean isDirEmpty(String directory) {
		return isDirEmpty(new File(directory));
	}

	/** The names of the directories in the directory. */
	public static ArrayList<String> listDirectories(String directory) {
		ArrayList<String> names = new ArrayList<String>();
		File[] files = new File(directory).listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) {
				names.add(file.getName());
			}
		}
		return names;
	}

	/** The names of the entries of the directory: only files when filesOnly, else files and directories. */
	public static ArrayList<String> readDirectory(String directory, boolean filesOnly) {
		ArrayList<String> names = new ArrayList<String>();
		File[] files = new File(directory).listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (!filesOnly || file.isFile()) {
				names.add(file.getName());
			}
		}
		return names;
	}

	/** The files (not directories) under the directory that the filter accepts, all when it is null. */
	public static Collection<File> listFiles(File directory, FileListFilter filter, boolean recursive) {
		return listFiles(directory, filter, recursive, false);
	}

	/** As listFiles, with the directories included when withDirectories is true. */
	public static Collection<File> listFiles(File directory, FileListFilter filter, boolean recursive, boolean withDirectories) {
		if (!directory.isDirectory()) {
			return new ArrayList<File>();
		}
		IOFileFilter fileFilter = filter == null ? TrueFileFilter.INSTANCE : FileFilterUtils.asFileFilter(filter);
		if (withDirectories && !recursive) {
			return Arrays.asList(directory.listFiles(file -> file.isDirectory() || fileFilter.accept(file)));
		}
		IOFileFilter dirFilter = recursive ? TrueFileFilter.INSTANCE : null;
		return withDirectories ? FileUtils.listFilesAndDirs(directory, fileFilter, dirFilter == null ? FileFilterUtils.falseFileFilter() : dirFilter)
				: FileUtils.listFiles(directory, fileFilter, dirFilter);
	}

	public static File[] listFilesAsArray(File directory, FileListFilter filter, boolean recursive) {
		return listFiles(directory, filter, recursive).toArray(new File[0]);
	}

	/**
	 * The files in the directory (not below it) that the filter accepts, and its directories too when withDirectories
	 * is true.
	 */
	public static File[] listFilesOrDirsAsArray(File directory, FileListFilter filter, boolean withDirectories) {
		List<File> result = new ArrayList<File>();
		File[] files = directory.listFiles((FilenameFilter) filter);
		for (File file : files == null ? new File[0] : files) {
			if (withDirectories || file.isFile()) {
				result.add(file);
			}
		}
		return result.toArray(new File[0]);
	}

	/** The files under the directory selected by the Ant patterns (comma or space separated). */
	public static File[] listFiles(File directory, String includes, String excludes) {
		return toFiles(directory, scan(directory, includes, excludes).getIncludedFiles());
	}

	/** The files under the directory that the Ant patterns do not select. */
	public static File[] listExcludedFiles(File directory, String includes, String excludes) {
		DirectoryScanner scanner = scan(directory, includes, excludes);
		List<String> names = new ArrayList<String>(Arrays.asList(scanner.getExcludedFiles()));
		names.addAll(Arrays.asList(scanner.getNotIncludedFiles()));
		return toFiles(directory, names.toArray(new String[0]));
	}

	/** The paths that the Ant patterns select. */
	public static List<String> matchFiles(Collection<String> paths, String includes, String excludes) {
		String[] in = patterns(includes);
		String[] out = patterns(excludes);
		List<String> matched = new ArrayList<String>();
		for (String path : paths) {
			if (matchesAny(path, in.length == 0 ? new String[] { "**" } : in) && !matchesAny(path, out)) {
				matched.add(path);
			}
		}
		return matched;
	}

	private static boolean matchesAny(String path, String[] patterns) {
		for (String pattern : patterns) {
			if (SelectorUtils.matchPath(pattern, path)) {
				return true;
			}
		}
		return false;
	}

	private static String[] patterns(String patterns) {
		return StringUtils.split(StringUtils.defaultString(patterns), ", ");
	}

	private static DirectoryScanner scan(File directory, String includes, String excludes) {
		DirectoryScanner scanner = createFileSet(directory, includes, excludes).getDirectoryScanner(new Project());
		scanner.scan();
		return scanner;
	}

	private static File[] toFiles(File directory, String[] names) {
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(directory, names[i]);
		}
		return files;
	}

	public static FileSet createFileSet(File directory, String includes, String excludes) {
		FileSet fileSet = new FileSet();
		fileSet.setProject(new Project());
		fileSet.setDir(directory);
		fileSet.setIncludes(includes);
		fileSet.setExcludes(excludes);
		return fileSet;
	}

	public static DirSet createDirSet(File directory, String includes, String excludes) {
		DirSet dirSet = new DirSet();
		dirSet.setProject(new Project());
		dirSet.setDir(directory);
		dirSet.setIncludes(includes);
		dirSet.setExcludes(excludes);
		return dirSet;
	}

	/** An Ant date selector for files modified before/after/at the date "MM/dd/yyyy hh:mm a". */
	public static DateSelector createDateSelector(TimeComparison when, String dateTime, Boolean checkDirectories) {
		DateSelector selector = new DateSelector();
		selector.setDatetime(dateTime);
		selector.setWhen(when);
		selector.setCheckdirs(Boolean.TRUE.equals(checkDirectories));
		return selector;
	}

	// ---------------------------------------------------------------- archives

	/** Zips the file, or the content of the directory, into the archive. */
	public static void compressFile(File source, File archive) {
		compressFile(source, archive, "zip");
	}

	/** Packs the file or directory as the archive type (zip, jar, war, ear, rar, tar, gzip). */
	public static void compressFile(File source, File archive, String type) {
		Project project = new Project();
		String kind = StringUtils.defaultString(type).toLowerCase();
		if ("tar".equals(kind)) {
			Tar tar = new Tar();
			tar.setProject(project);
			tar.setDestFile(archive);
			if (source.isDirectory()) {
				tar.setBasedir(source);
			} else {
				tar.add(createFileSet(source.getParentFile(), source.getName(), null));
			}
			tar.execute();
		} else if ("gzip".equals(kind)) {
			GZip gzip = new GZip();
			gzip.setProject(project);
			gzip.setSrc(source);
			gzip.setDestfile(archive);
			gzip.execute();
		} else {
			Zip zip = "zip".equals(kind) || source.isFile() ? new Zip() : new Jar();
			zip.setProject(project);
			zip.setDestFile(archive);
			if (source.isDirectory()) {
				zip.setBasedir(source);
			} else {
				FileSet fileSet = createFileSet(source.getParentFile(), source.getName(), null);
				zip.addFileset(fileSet);
			}
			zip.execute();
		}
	}

	/** Unpacks the archive into the directory, its type taken from the file extension. */
	public static void expandFile(File archive, File directory) {
		expandFile(archive, directory, FilenameUtils.getExtension(archive.getName()));
	}

	/** Unpacks the archive of the given type (zip, jar, war, ear, rar, tar, gzip, gz) into the directory. */
	public static void expandFile(File archive, File directory, String type) {
		Project project = new Project();
		String kind = StringUtils.defaultString(type).toLowerCase();
		directory.mkdirs();
		if ("tar".equals(kind)) {
			Untar untar = new Untar();
			untar.setProject(project);
			untar.setSrc(archive);
			untar.setDest(directory);
			untar.execute();
		} else if ("gzip".equals(kind) || "gz".equals(kind)) {
			GUnzip gunzip = new GUnzip();
			gunzip.setProject(project);
			gunzip.setSrc(archive);
			gunzip.setDest(directory);
			gunzip.execute();
		} else {
			Expand expand = new Expand();
			expand.setProject(project);
			expand.setSrc(archive);
			expand.setDest(directory);
			expand.execute();
		}
	}

	// ---------------------------------------------------------------- checks and properties of files

	public static String getMD5CheckSum(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			return getHexPresentation(digest.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new RapidDeployException("Cannot compute the MD5 checksum of " + path + ": " + e.getMessage(), e);
		}
	}

	/** The CRC32 checksum of the file as a decimal number. */
	public static String getCRC32CheckSum(String path) {
		try {
			return Long.toString(FileUtils.checksumCRC32(new File(path)));
		} catch (IOException e) {
			throw new RapidDeployException("Cannot compute the CRC32 checksum of " + path + ": " + e.getMessage(), e);
		}
	}

	public static String getHexPresentation(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	/** True when the directory's file system has room for multiplier times the size of the file. */
	public static boolean isEnoughSpaceFree(File directory, File file, Integer multiplier) {
		return directory.getUsableSpace() >= file.length() * multiplier;
	}

	/** Fails (or warns, when failOnError is false) unless the directory's file system has megabytes free. */
	public static void checkDiskSpace(Integer megabytes, String directory, boolean failOnError) {
		File dir = new File(directory);
		while (!dir.exists() && dir.getAbsoluteFile().getParentFile() != null) {
			dir = dir.getAbsoluteFile().getParentFile();
		}
		long free = dir.getUsableSpace() / (1024 * 1024);
		if (free < megabytes) {
			String message = "Not enough disk space in " + directory + ": " + free + "Mb free, " + megabytes + "Mb required.";
			if (failOnError) {
				throw new RapidDeployException(message);
			}
			log.warn(message);
		}
	}

	/** Fails (or warns, when failOnError is false) unless a file can be created in the directory. */
	public static void checkDiskWritable(String directory, boolean failOnError) {
		try {
			File probe = File.createTempFile("write", ".check", new File(directory));
			Files.delete(probe.toPath());
		} catch (IOException e) {
			String message = "The directory " + directory + " is not writable: " + e.getMessage();
			if (failOnError) {
				throw new RapidDeployException(message, e);
			}
			log.warn(message);
		}
	}

	/**
	 * Sets the permissions given as the digits of a Unix mode (e.g. 755), on the tree when recursive.
	 * Does nothing on Windows.
	 */
	public static void changeModeUnix(String path, int mode, boolean recursive) {
		if (OsUtils.isWindows()) {
			return;
		}
		String digits = StringUtils.leftPad(Integer.toString(mode), 3, '0');
		StringBuilder symbolic = new StringBuilder();
		for (char digit : digits.substring(digits.length() - 3).toCharArray()) {
			int bits = digit - '0';
			symbolic.append((bits & 4) != 0 ? 'r' : '-').append((bits & 2) != 0 ? 'w' : '-').append((bits & 1) != 0 ? 'x' : '-');
		}
		Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(symbolic.toString());
		File root = new File(path);
		try {
			Files.setPosixFilePermissions(root.toPath(), permissions);
			if (recursive && root.isDirectory()) {
				for (File file : listFiles(root, null, true, true)) {
					Files.setPosixFilePermissions(file.toPath(), permissions);
				}
			}
		} catch (IOException e) {
			throw new RapidDeployException("Cannot change the mode of " + path + ": " + e.getMessage(), e);
		}
	}

	/** Sets the execute permission of the files in the directory (and below it when recursive). */
	public static void makeFilesExecutable(String directory, boolean recursive) {
		for (File file : listFiles(new File(directory), null, recursive)) {
			file.setExecutable(true, false);
		}
	}

	/** Gives the file or directory tree to the owner, written "user" or "user:group". */
	public static void changeOwner(File file, String owner) {
		UserPrincipalLookupService lookup = file.toPath().getFileSystem().getUserPrincipalLookupService();
		try {
			UserPrincipal user = lookup.lookupPrincipalByName(StringUtils.substringBefore(owner, ":"));
			GroupPrincipal group = owner.contains(":") ? lookup.lookupPrincipalByGroupName(StringUtils.substringAfter(owner, ":")) : null;
			List<File> files = new ArrayList<File>();
			files.add(file);
			if (file.isDirectory()) {
				files.addAll(listFiles(file, null, true, true));
			}
			for (File each : files) {
				Files.setOwner(each.toPath(), user);
				if (group != null) {
					Files.getFileAttributeView(each.toPath(), PosixFileAttributeView.class).setGroup(group);
				}
			}
		} catch (IOException e) {
			throw new RapidDeployException("Cannot change the owner of " + file + " to " + owner + ": " + e.getMessage(), e);
		}
	}

	public static void changeOwner(String[] paths, String owner) {
		for (String path : paths) {
			changeOwner(new File(path), owner);
		}
	}

	public static String getOwner(String path) {
		try {
			return Files.getOwner(Paths.get(path)).getName();
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read the owner of " + path + ": " + e.getMessage(), e);
		}
	}

	public static String getGroup(String path) {
		try {
			return Files.readAttributes(Paths.get(path), PosixFileAttributes.class).group().getName();
		} catch (IOException | UnsupportedOperationException e) {
			throw new RapidDeployException("Cannot read the group of " + path + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- paths

	/** The path with environment variables filled in and separators of this OS. */
	public static String discoverThePathOnOS(String path) {
		return FilenameUtils.separatorsToSystem(OsUtils.replaceEnvironmentVariables(path));
	}

	/** The path of file relative to base, e.g. ("/m2", "/m2/g/a.jar") gives "g/a.jar". */
	public static String relativizeFilePath(String base, String file) {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		return basePath.relativize(Paths.get(file).toAbsolutePath().normalize()).toString();
	}

	/** The path with the separators of the target file system: Windows when isWindows, else Unix. */
	public static String separatorsToFileSystem(boolean isWindows, String path) {
		return isWindows ? FilenameUtils.separatorsToWindows(path) : FilenameUtils.separatorsToUnix(path);
	}

	/** "/C:/dir" becomes "C:/dir"; other paths stay as they are. */
	public static String removeLeadingSlashFromWindowsPath(String path) {
		if (path != null && path.matches("^[/\\\\][A-Za-z]:.*")) {
			return path.substring(1);
		}
		return path;
	}

	/** The absolute path made safe for the shell: quoted on Windows, each space escaped elsewhere. */
	public static String getAbsolutePathWithScapedSpaces(File file) {
		return OsUtils.isWindows() ? "\"" + file.getAbsolutePath() + "\"" : file.getAbsolutePath().replace(" ", "\\ ");
	}
}

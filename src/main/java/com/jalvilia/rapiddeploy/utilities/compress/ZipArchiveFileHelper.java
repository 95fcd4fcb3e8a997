package com.jalvilia.rapiddeploy.utilities.compress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Zip archives (also jar, war, ear, rar): creating them, adding to them, reading their entries.
 */
public class ZipArchiveFileHelper {

	private static final List<String> ARCHIVE_EXTENSIONS = Arrays.asList("zip", "jar", "war", "ear", "rar", "bar");

	/** True when the path names an archive by its extension. */
	public static boolean isZipFile(String path) {
		return path != null && ARCHIVE_EXTENSIONS.contains(FilenameUtils.getExtension(path).toLowerCase());
	}

	/** True when the path lies inside an archive that is itself an entry, e.g. "lib/a.jar/META-INF/MANIFEST.MF". */
	public static boolean isZipEmbeddedFile(String path) {
		if (path == null) {
			return false;
		}
		String[] segments = FilenameUtils.separatorsToUnix(path).split("/");
		for (int i = 0; i < segments.length - 1; i++) {
			if (isZipFile(segments[i])) {
				return true;
			}
		}
		return false;
	}

	/** Creates the zip with each file (or directory tree) at its top level. */
	public static void createNewZip(File zip, List<File> files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File file : files) {
				add(out, file, file.getName());
			}
		}
	}

	/**
	 * Zips the content of the folder; with includeRoot the entries start with the folder's name, and
	 * without recursive only the files directly in it are taken.
	 */
	public static void zipFolder(String folder, String zip, boolean includeRoot, boolean recursive) throws IOException {
		File root = new File(folder);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			File[] children = root.listFiles();
			for (File child : children == null ? new File[0] : children) {
				if (recursive || child.isFile()) {
					add(out, child, (includeRoot ? root.getName() + "/" : "") + child.getName());
				}
			}
		}
	}

	/** Adds the files (or directory trees) to the existing zip under the directory path (blank: top level). */
	public static void addFilesToZip(File zip, List<File> files, String path) throws IOException {
		String prefix = path == null || path.isEmpty() ? "" : FilenameUtils.separatorsToUnix(path).replaceAll("/+$", "") + "/";
		File copy = File.createTempFile("zip", ".tmp", zip.getAbsoluteFile().getParentFile());
		try {
			try (ZipFile existing = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
				Enumeration<? extends ZipEntry> entries = existing.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (isReplaced(entry.getName(), files, prefix)) {
						continue;
					}
					out.putNextEntry(new ZipEntry(entry.getName()));
					try (InputStream in = existing.getInputStream(entry)) {
						IOUtils.copy(in, out);
					}
					out.closeEntry();
				}
				for (File file : files) {
					add(out, file, prefix + file.getName());
				}
			}
			Files.move(copy.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			copy.delete();
		}
	}

	private static boolean isReplaced(String entryName, List<File> files, String prefix) {
		for (File file : files) {
			String name = prefix + file.getName();
			if (entryName.equals(name) || entryName.startsWith(name + "/")) {
				return true;
			}
		}
		return false;
	}

	static void add(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			for (File child : children == null ? new File[0] : children) {
				add(out, child, name + "/" + child.getName());
			}
		} else {
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			out.putNextEntry(entry);
			try (InputStream in = new FileInputStream(file)) {
				IOUtils.copy(in, out);
			}
			out.closeEntry();
		}
	}

	public static boolean checkEntryFromZipFile(String zip, String entryName) throws IOException {
		try (ZipFile file = new ZipFile(zip)) {
			return file.getEntry(entryName) != null;
		}
	}

	/** The content of the entry (copied, so the archive is closed already); throws FileNotFoundException when it is missing. */
	public static InputStream readEntryFromZipFile(String zip, String entryName) throws IOException {
		try (ZipFile file = new ZipFile(zip)) {
			ZipEntry entry = file.getEntry(entryName);
			if (entry == null) {
				throw new java.io.FileNotFoundException(entryName + " in " + zip);
			}
			try (InputStream in = file.getInputStream(entry)) {
				return new java.io.ByteArrayInputStream(IOUtils.toByteArray(in));
			}
		}
	}

	/** The text of the entry; a binary entry (one holding NUL bytes) throws IllegalAccessException. */
	public static String readEntryContent(String zip, String entryName) throws IOException, IllegalAccessException {
		return readEntryContent(zip, entryName, Integer.MAX_VALUE / 1024);
	}

	/** As readEntryContent, reading at most maxKiloBytes of the entry. */
	public static String readEntryContent(String zip, String entryName, int maxKiloBytes) throws IOException, IllegalAccessException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = BoundedInputStream.builder().setInputStream(readEntryFromZipFile(zip, entryName))
				.setMaxCount(maxKiloBytes * 1024L).get()) {
			IOUtils.copy(in, (OutputStream) bytes);
		}
		byte[] data = bytes.toByteArray();
		for (byte b : data) {
			if (b == 0) {
				throw new IllegalAccessException(entryName + " is a binary file.");
			}
		}
		return new String(data, Charset.defaultCharset());
	}
}

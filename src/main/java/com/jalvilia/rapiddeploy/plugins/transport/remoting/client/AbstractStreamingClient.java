/*
 * Moves files between the local machine and a remote server over JBoss Remoting, building
 * directory and multi-file operations on top of single-file transfers made from small remote
 * commands. Downloads ask the server for a filtered file list, fetch each file in chunks by byte
 * offset, and compare an MD5 digest built while writing with the checksum the server reports.
 * Uploads first ask the server whether the target's checksum already matches the local one. They
 * then either send the file as chunks, the first overwriting and later ones appending, or hand the
 * whole input stream to the server in one call. Remote calls go through executeCallbackCommand
 * with a locator, credentials, a token and a UUID, and the steps append progress lines to the
 * shared log file.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.jboss.remoting.InvokerLocator;

/**
 * Most remote operations follow one shape. They build a HashMap holding the path, the
 * agentComponent flag, the UUID string, the hostname, the username, the password and a token from
 * getToken, pass it to a named handler through executeCallbackCommand, and then check the type of
 * the response. Errors are handled the same way throughout: a CommandExecutionException passes
 * through untouched, an InvocationTargetException is unwrapped so that its target supplies the
 * message and cause, and other exceptions are logged and wrapped.
 */
public class AbstractStreamingClient extends AbstractRemotingClient {
	
    /**
     * Bytes requested per download chunk, and the upper bound on each upload buffer: 1024 * 3072 =
     * 3,145,728. If every request is filled, a 7,000,000-byte file moves in three pieces of
     * 3,145,728, 3,145,728 and 708,544 bytes.
     */
    protected static final int CHUNK_SIZE = Integer.valueOf(1024 * 3072);
    
	/**
	 * Adds no state of its own. The fields used below (host, port, username, password, logFile and
	 * log) are inherited.
	 */
	public AbstractStreamingClient(String host, JBossRemotingTransportDomain transportDomain, File logFile) throws CommandExecutionException {
		
		super (host, transportDomain, logFile);
	}
	
    /**
     * Mirrors a remote directory into localDirPath. The server filters files with the include and
     * exclude patterns, and each returned name is treated as a path relative to both roots and
     * fetched with downloadFile. Files are fetched one after another, so a failure on one file
     * stops the loop and earlier files stay downloaded.
     */
    protected void downloadDirectory(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localDirPath, String remoteDirPath, String filesetIncludes,
            String filesetExcludes) throws CommandExecutionException {
    	
        addContents(logFile, "\nStart Retrieving Directory at:" + new Date() + " Local Dir Path:" + localDirPath + " Remote Dir Path: " + remoteDirPath + " Includes: "+ filesetIncludes + " Excludes: " + filesetExcludes + " Host: "
                + host + " Port: " + port + "\n");
        try {
            addContents(logFile, "End Retrieving Directory at: " + new Date() + " - Completed Successfully.\n");

            // The UUID is passed through unchanged, so when it is null each remote call below
            // makes its own random one.
            String[] remoteFiles = getFileList(locator, agentComponent, uuid, guiToken, remoteDirPath, filesetIncludes, filesetExcludes);
            // Root used by the containment check for every listed name.
            File localDir = new File(localDirPath + File.separator);
            for (String file : remoteFiles) {
                File localFile = new File(localDirPath + File.separator + file);
                // Each listed name is checked before anything is created or written. Because
                // canonical paths are compared, an entry such as "a/../../etc" under /tmp/out
                // resolves to /etc and is rejected.
                if (!isWithinDirectory(localDir, localFile)) {
                    throw new CommandExecutionException("Remote file " + file + " resolves outside of the local directory " + localDirPath);
                }
                // Creates the intermediate folders for nested names like "lib/ext/a.jar".
                // downloadFile refuses to write when the parent folder is not writable, and a
                // folder that does not exist is not writable.
                localFile.getParentFile().mkdirs();
                // The local side gets an absolute path, while the remote path is joined with this
                // machine's File.separator.
                downloadFile(locator, agentComponent, uuid, guiToken, localFile.getAbsolutePath(), remoteDirPath + File.separator + file);
            }
        } catch (CommandExecutionException e) { 
            throw e;
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("Retrieving Directory failed with the following exception: " + e.getMessage(), e);
        } finally {
        	log.debug("Finished downloadDirectory()");
        }
    }

    /**
     * Tests containment by comparing canonical paths, which resolves "." and ".." segments and,
     * where the file system has them, symbolic links. A trailing separator is added to the root
     * first so a sibling with the same prefix does not pass: with root /data/app, the target
     * /data/app2/f gives "/data/app2/f", which does not start with "/data/app/". The root itself
     * also returns false, because its own canonical path lacks the trailing separator.
     */
    private static boolean isWithinDirectory(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return target.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Makes one file-list call and then one checksum call per listed file, so a directory of n
     * files costs n + 1 remote calls and no file data is transferred. Keys are the relative names
     * exactly as listed.
     */
    protected Map<String, String> retrieveDirectoryMD5Checksums(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String remoteDirPath, String filesetIncludes, String filesetExcludes)
            throws CommandExecutionException {
        
    	addContents(logFile, "\nStart Retrieving Directory MD5 Checksums at :" + new Date() + " Remote Dir Path: " + remoteDirPath + " Includes: "+ filesetIncludes + " Excludes: " + filesetExcludes + " Host: " + host
                + " Port: " + port + "\n");
        // A TreeMap keeps keys in natural String order, so two results can be compared entry by
        // entry in a stable order.
        Map<String,String> checksums = new TreeMap<String,String>();
        try {
            addContents(logFile, "End Retrieving Directory at: " + new Date() + " - Completed Successfully.\n");

            String[] remoteFiles = getFileList(locator, agentComponent, uuid, guiToken, remoteDirPath, filesetIncludes, filesetExcludes);
            for (String file : remoteFiles) {
            	String remoteFilePath = remoteDirPath + File.separator + file;
            	// Throws unless the server answers with a String, so no entry in the map is ever
            	// null.
            	String checksum = getStreamMD5Checksum(locator, agentComponent, uuid, guiToken, remoteFilePath);
            	checksums.put(file, checksum);
            }
        } catch (CommandExecutionException e) { 
            throw e;
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("Retrieving Directory MD5 Checksums failed with the following exception: " + e.getMessage(), e);
        } finally {
        	log.debug("Finished retrieveDirectoryMD5Checksums()");
        }
        
        // Returned only when every listed file produced a checksum; any failure throws instead of
        // returning a partial map.
        return checksums;
    }
    /**
     * Retrieves a list of file names from the given directory path
     * 
     * @param remoteDirPath the remote directory path to pull the file list
     * @return a String array of the file names in the directory at the time called
     * @throws CommandExecutionException
     */
    protected String[] getFileList(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String remoteDirPath, String filesetIncludes, String filesetExcludes)
            throws CommandExecutionException {
        addContents(logFile, "\nStart Retrieving File List at:" + new Date() + " Remote Dir Path: " + remoteDirPath + " Includes: "+ filesetIncludes + " Excludes: " + filesetExcludes + " Host: " + host + " Port: " + port
                + "\n");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }

            // A caller that passes no UUID gets a fresh random one for this call. It is settled
            // before the parameters are built because getToken takes it along with the username
            // and guiToken.
            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            HashMap<String,Object> params = new HashMap<String,Object>();
            // The include and exclude patterns are sent as given, and the filtering happens on the
            // remote side.
            params.put("dirPath", remoteDirPath);
            params.put("filesetIncludes", filesetIncludes);
            params.put("filesetExcludes", filesetExcludes);
            params.put("uuid", uuid.toString());
            params.put("hostname", getHostname());
            params.put("username", username);
            params.put("password", password);
            params.put("token", getToken(username, guiToken, uuid));
            params.put("agentComponent", agentComponent);
            try {
                Object response = executeCallbackCommand(locator, "RapidDeployRetrieveFileListHandler", params);
                // A null response also fails this test, so callers never receive a null array. If
                // the server returns a zero-length array, the directory methods simply do nothing.
                if (!(response instanceof String[])) {
                    throw new CommandExecutionException("Unexpected response type on RapidDeployRetrieveFileListHandler command.");
                }
                String[] files = (String[]) response;
                addContents(logFile, "Retrieved file list length is:" + files.length + " \n");
                return files;
            } finally {
                addContents(logFile, "End File List at: " + new Date() + " - Completed Successfully.\n");
            }
        } catch (CommandExecutionException e) {
            throw e;
        } catch (InvocationTargetException e) {
        	// The wrapped target exception supplies both the message and the cause, so the caller
        	// sees the remote reason rather than the reflection wrapper.
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("File Listing failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("File Listing failed with the following exception: " + e.getMessage(), e);
        } finally {
        	log.debug("Finished getFileList()");
        }
    }

    /**
     * Downloads a file on the remote system to a local file. The way this works is as follows:
     * 
     * <pre>
     * Get file size from remote side
     * 
     * For each chunk
     * 
     *     Call on remote side to get chunk, the remote side should pull a file reference and do something like this:
     * 
     *        file.skipBytes(offset);
     *        byte[] bytes = new byte[chunksize];
     *        file.read(bytes, 0, chunksize);
     *        return bytes;
     * 
     *     return bytes to local side.
     * 
     *     local side writes out chunk
     * 
     *     local side calculates MD5 checksum from bytes
     * 
     * end for
     * 
     * For whole file
     * 
     *     retrieve MD 5 checksum from remote side
     * 
     *     use compare the two checksums, throw exception if different
     * 
     * end for
     * </pre>
     * 
     * @param remoteFilePath the remote file path to pull the data from
     * @param localFilePath the local path to store the data to
     * @throws CommandExecutionException
     */
    protected void downloadFile(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localFilePath, String remoteFilePath) 
    		throws CommandExecutionException {
    	
		// Kept null until the stream opens, so the finally block closes only a stream that was
		// actually created.
		FileOutputStream fos = null;
        addContents(logFile, "\nStart Retrieving Stream at:" + new Date() + " Local Path:" + localFilePath + " Remote Path: " + remoteFilePath + " Host: "
                + host + " Port: " + port + "\n");
        try {
            File localFile = new File(localFilePath);

    		// Delete any existing local file first.
    		if (localFile!=null && localFile.exists()){
    			// Removed up front so an earlier copy is not kept. An empty or unknown-length
    			// remote file then gets a fresh zero-length file, and anything else is rewritten
    			// by FileOutputStream.
    			localFile.delete();
    		}
    		
            File localFolder = localFile.getParentFile();
            // Writability is checked on the parent folder, not on the file, and a missing parent
            // fails the check. A null parent, as for a bare relative name, skips the check.
            if ( localFolder!=null && (!localFolder.canWrite()) ){
                throw new Exception("Can not write file " + localFilePath);
            }
            
            // The length is asked for once, before any chunk is read. A null result (the server
            // sent a non-Long) or a zero result takes the empty-file branch without requesting any
            // chunk and without any checksum check.
            Long size = getStreamLength(locator, agentComponent, uuid, guiToken, remoteFilePath);
            if (size != null && size > 0) {
                long read = 0;
                fos = new FileOutputStream(localFile);

                // A new MD5 digest is fed chunk by chunk, so the whole file never has to sit in
                // memory or be read back from disk.
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.reset();
                // Offsets advance by the number of bytes actually returned, not by CHUNK_SIZE.
                // With a size of 5,000,000 and a first chunk of 3,145,728 bytes, the second
                // request starts at offset 3,145,728, and the loop ends once read reaches
                // 5,000,000.
                while (size > read) {
                    byte[] remoteData = getStreamChunk(locator, agentComponent, uuid, guiToken, read, remoteFilePath);
                    if(remoteData == null) {
                        break; 
                    }
                    fos.write(remoteData);
                    // The digest receives exactly the bytes just written, so the local checksum
                    // describes what went to disk.
                    digest.update(remoteData);
                    read += remoteData.length;
                    // Progress is logged as bytes received so far over the expected total, for
                    // example "3145728/5000000".
                    addContents(logFile, "\nRetrieving Stream Chunk: " + new Date() + " - " + read + "/" + size + "\n");
                }
                // Flushed before the remote checksum is fetched, so the data is out of the stream
                // buffer before the comparison.
                fos.flush();
                String localChecksum = FileServices.getHexPresentation(digest.digest());
                addContents(logFile, "Local stream MD5 checksum is: " + localChecksum + "\n");
                // The remote checksum is fetched only after all chunks are written. The comparison
                // uses case-sensitive String.equals, so both sides must produce the same hex
                // format to match.
                if (!localChecksum.equals(getStreamMD5Checksum(locator, agentComponent, uuid, guiToken, remoteFilePath))) {
                    throw new CommandExecutionException("Checksum Error, The local and remote MD5 checksums do not match!!");
                }
            } else {
            	//create a empty file if the source file is empty.
            	localFile.createNewFile();
            }
            addContents(logFile, "End Retrieving Stream at: " + new Date() + " - Completed Successfully.\n");
        } catch (CommandExecutionException e) {
            throw e;
        } catch (InvocationTargetException e) {
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("The remote reading failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("The remote reading failed with the following exception: " + e.getMessage(), e);
        } finally {
            // Closing happens in finally so the output stream is released on every path. A failure
            // to close is only logged, so it neither replaces an exception already thrown nor
            // turns a completed transfer into an error.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                	log.error(e.getMessage(), e);
                }
            }
            log.debug("Finished downloadFile()");
        }
    }

    /**
     * Uploads a local file to the remote file system. The way this works is as follows:
     * 
     * <pre>
     * Get file size
     * 
     * For whole file
     * 
     *     Generate MD5 Checksum
     * 
     * end for
     * 
     * For each chunk
     * 
     *     read bytes chunk into byte array
     * 
     *     The remote side should handle the data something like this:
     * 
     *         init:
     *             create fos for file, append option if already exists
     * 
     *         first chunk:
     *             get start time
     * 
     *         handle chunk:
     *             fos.write(byteBuffer);
     *             digest.update(byteBuffer);
     * 
     *         last chunk:
     *             calculate total run time
     *             get checksum and verify that it matches the checksum from the client
     * 
     *     The local side simply sends the data to remote side and lets it handle it
     * 
     * end for
     * 
     * An empty file is sent as a single empty chunk.
     * 
     * For whole file
     * 
     *     use compare the two checksums, throw exception if different
     * 
     * end for
     * </pre>
     * 
     * @param localFilePath the local file path to upload the data from
     * @param remoteFilePath the remote path to store the data to
     * @throws CommandExecutionException
     * @return true if the file was copied, false if skipped.
     */
    protected boolean uploadFile(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localFilePath, String remoteFilePath) 
    		throws CommandExecutionException {
    	
    	FileInputStream fis = null;

        try {
            // The file is hashed before any remote call. createLocalFileChecksum throws for an
            // unreadable or missing file, so nothing is sent in that case.
            String localFileCheckSum = createLocalFileChecksum(localFilePath);
            // Generated before the first remote call, so the copy check, every chunk and the final
            // checksum request all carry the same UUID. Each helper would otherwise make its own
            // random one when given null.
            if (uuid == null) {
                uuid = UUID.randomUUID();
                log.debug("Empty UUID, The new one is: " + uuid.toString());
            }
            
            // Passing the checksum already computed to the seven-argument overload means the file
            // is hashed only once. A false result returns before the copy-start line is logged or
            // any data is sent.
            if (!isCopyRequired(locator, agentComponent, uuid, guiToken, localFilePath, localFileCheckSum, remoteFilePath)) {
                return false;
            }

            addContents(logFile, "\nStart Remote copy at:" + new Date() + " Source: " + localFilePath + " Target: "+ remoteFilePath + " Host: " + host + " Port: " + port
                    + "\n");
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
                log.debug("looking for file at " + localFilePath);
            }
            File localFile = new File(localFilePath);
            
            // The file can change between hashing and opening, so readability is checked again
            // just before the stream opens.
            if ( !localFile.canRead() ){
                throw new Exception("Can not read file " + localFilePath);
            }
            
            fis = new FileInputStream(localFile);
            // The length is read once and used both as the loop bound and as the final size sent
            // with every chunk.
            long size = localFile.length();
            if (size > 0) {
                int read;
                // remaining starts at size and drops by the count each read returns, so the loop
                // stops once the whole file has been sent.
                for (long remaining = size; remaining > 0; remaining -= read) {
                    // The buffer length is the smaller of what the stream reports as available
                    // without blocking and CHUNK_SIZE. When all bytes are reported available, a
                    // 5,000,000-byte file goes out as 3,145,728 bytes and then 1,854,272 bytes.
                    byte[] byteBuffer = new byte[Math.min(fis.available(), CHUNK_SIZE)];
                    
                    read = fis.read(byteBuffer);
                    // append is false only on the first chunk, while remaining still equals size,
                    // so the remote side starts the file fresh once and appends after that. Every
                    // chunk carries the full file length as finalSize.
                    sendStreamChunk(locator, agentComponent, uuid, guiToken, byteBuffer, size, remaining != size, remoteFilePath);
                }
            } else {
                // An empty file still makes one call, with an empty array, size 0 and append
                // false, so the remote side is still asked to write the target.
                sendStreamChunk(locator, agentComponent, uuid, guiToken, new byte[0], 0L, false, remoteFilePath);
            }
            addContents(logFile, "Local stream MD5 checksum is: " + localFileCheckSum + "\n");
            // The checksum computed before sending is compared with what the server now reports
            // for the target, and a mismatch fails the upload.
            if (!localFileCheckSum.equals(getStreamMD5Checksum(locator, agentComponent, uuid, guiToken, remoteFilePath))) {
                throw new CommandExecutionException("Checksum Error, The local and remote MD5 checksums do not match!!");
            }
        } catch (CommandExecutionException e) {
            throw e;
        } catch (InvocationTargetException e) {
            log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("The copy failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new CommandExecutionException("The copy failed with the following exception: " + e.getMessage(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
            log.debug("Finished uploadFile()");
        }

        // Reached only after a copy whose checksums matched; a skipped copy returned false
        // earlier.
        return true;
    }
    
    /**
     * Uploads a local file to the remote file system using Streams. 
     * The way this works is as follows:
     * 
     * <pre>
     *   wait until the remote file stops changing size
     *   check diff using MD5 checksums
     *   get file stream
     *   call server copy method, passing the stream
     *   server returns the size of the file read
     * </pre>
     * 
     * @param localFilePath the local file path to upload the data from
     * @param remoteFilePath the remote path to store the data to
     * @throws CommandExecutionException
     * @return true if the file was copied, false if skipped.
     */
    protected boolean uploadFileAsStream(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localFilePath, String remoteFilePath) 
    		throws CommandExecutionException {
    	
    	FileInputStream fileInput = null;
        try {
            // As in uploadFile, one UUID is fixed up front and shared by the wait, the copy check
            // and the stream call.
            if (uuid == null) {
                uuid = UUID.randomUUID();
                log.debug("Empty UUID, The new one is: " + uuid.toString());
            }
            
            // Waits until the remote length stops changing, so the copy check is not made against
            // a file that is still being written.
            checkAndWaitForChanging(locator, agentComponent, uuid, guiToken, localFilePath, remoteFilePath);
            
            // The six-argument overload hashes the local file itself, because no checksum has been
            // computed yet on this path.
            if (!isCopyRequired(locator, agentComponent, uuid, guiToken, localFilePath, remoteFilePath)) { 
                return false;
            }

            addContents(logFile, "\nStart Remote copy at:" + new Date() + "\n\nSource: " + localFilePath + "\n\nTarget: "+ remoteFilePath + "\nHost: " + host + "\nPort: " + port
                    + "\n\n");
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }
            
            File localFile = new File(localFilePath);
            // Checked before the stream is opened, so an unreadable file fails with a plain
            // message rather than a stream error.
            if ( !localFile.canRead() ){
                throw new Exception("Can not read file " + localFilePath);
            }
            
            fileInput = new FileInputStream(localFile);
            
            if (log.isDebugEnabled()) {
                log.debug("Sending input stream for file " + localFilePath + " to server.");
            }
            // The open FileInputStream itself is passed to the stream handler together with the
            // remote path. Unlike uploadFile, there is no chunking, no append flag and no checksum
            // comparison afterwards.
            Object ret = executeCallbackCommand(locator, "RapidDeployStreamHandler", fileInput, remoteFilePath);
            
            // The length is read only after the call returns, and it is logged next to the
            // server's reply without the two being compared.
            long fileLength = localFile.length();
            if (log.isDebugEnabled()) {
                log.debug("Size of local file is " + fileLength);
                log.debug("Server returned " + ret + " as the size of the file read.");
            }
            
            addContents(logFile, "\nSize of local file is " + fileLength + " Server returned " + ret + " as the size of the file read.\n");
        } catch (CommandExecutionException e) {
        	throw e;
        } catch (InvocationTargetException e) {
            log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("The copy failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw new CommandExecutionException("The copy failed with the following exception: " + e.getMessage(), e);
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                	log.error(e.getMessage(), e);
                }
            }
            addContents(logFile, "\nEnd Remote copy at: " + new Date() + " - Completed Successfully.\n");
        }

        return true;
    }
    
    /**
     * Polls only when the remote file exists and its length differs from the local one. Each round
     * reads the length, sleeps 5 seconds, reads again, and returns once both reads agree; the loop
     * has no round limit of its own. Any exception inside the loop, including a failed remote call
     * or an interrupted sleep, is logged as a warning and ends the wait without failing the
     * caller. Example: with a local file of 10,000 bytes, reads of 4,000 then 6,000 keep polling,
     * and reads of 8,000 and 8,000 return.
     */
    protected void checkAndWaitForChanging(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localFilePath, String remoteFilePath) 
    		throws CommandExecutionException {
        long localLength = new File(localFilePath).length();
        Long remoteLength = getStreamLength(locator, agentComponent, uuid, guiToken, remoteFilePath);

        // A null length, meaning the server gave no Long, is taken as "no remote file yet", and no
        // waiting happens.
        if (remoteLength != null) {
            // Equal lengths skip the wait entirely, even if the contents differ; the checksum
            // check that follows handles that case.
            if (localLength != remoteLength) {
                try {
                    for (;;) {
                        long remoteLength1 = getStreamLength(locator, agentComponent, uuid, guiToken, remoteFilePath);
    
                        Thread.sleep(5000);
    
                        long remoteLength2 = getStreamLength(locator, agentComponent, uuid, guiToken, remoteFilePath);
    
                        if (remoteLength1 == remoteLength2) {
                            log.debug("Remote file not changing on subsequent tests. Check1: " + remoteLength1 + ", Check2: " + remoteLength2);
                            return;
                        } else {
                            log.debug("Remote file changing on subsequent tests. Check1: " + remoteLength1 + ", Check2: " + remoteLength2);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Cannot get remote file size for: " + remoteFilePath);
                }
            } else {
                log.debug("Local and Remote files size match.");
            }
        } else {
            log.debug("Remote files does not exist..");
        }
    }
    
    protected boolean isMultipleFilesCopy(String localFilePath) {
    	
        File localFile = new File(localFilePath);
        return (localFile.isDirectory() || localFile.getName().indexOf("*") != -1);
    }    
    
    protected boolean uploadMultipleFiles(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localFilePath, String remoteFilePath, boolean useStreamUpload) 
    		throws CommandExecutionException {
    	
    	boolean result = true;
		try{
			File srcFile = new File(localFilePath);
			// For a wildcard path, the parent folder becomes the search root and the name becomes
			// the pattern.
			File srcDir = srcFile.isDirectory() ? srcFile : srcFile.getParentFile();

			File[] files = FileServices.listFiles(srcDir,  "**/" + (srcFile.isDirectory() ? "*" : srcFile.getName()), null);  
			
			// A null result uploads nothing, and the method returns true.
			if (files != null){
				for(File file : files){
	
					// Each file keeps its position below the search root because the part of its
					// absolute path after the root is appended to remoteFilePath. With root
					// /opt/src, file /opt/src/lib/a.jar and remote /deploy, the target is
					// /deploy/lib/a.jar. The suffix keeps the local separator.
					String remoteFileFullPath = remoteFilePath + file.getAbsolutePath().substring(srcDir.getAbsolutePath().length());
					
					// Files are uploaded one at a time. A skipped file only clears result, so the
					// method returns false if at least one file was skipped, while a failure
					// throws and leaves the remaining files unsent.
					if (useStreamUpload) {
						if (!uploadFileAsStream(locator, agentComponent, uuid, guiToken, file.getAbsolutePath(), remoteFileFullPath)){
							result = false;
						}
					}else{
						if (!uploadFile(locator, agentComponent, uuid, guiToken, file.getAbsolutePath(), remoteFileFullPath)){
							result = false;
						}
					}
				}
			}
		} catch (CommandExecutionException e) { 
			throw e;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new CommandExecutionException("The copy failed with the following exception: " + e.getMessage(), e);
		} finally {
			log.debug("Finished uploadMultipleFiles()");
		}
		
		return result;	
    }
    
    protected String getStreamMD5Checksum(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String remoteFilePath) 
    		throws CommandExecutionException {
    	
        // The start line is logged before the try block, so it is written even if building the
        // request fails.
        addContents(logFile, "\nStart Retrieving Stream MD5 Checksum at:" + new Date() + " Target Stream: " + remoteFilePath + " Host: " + host + " Port: " + port + "\n");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }

            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("filePath", remoteFilePath);
            params.put("agentComponent", agentComponent);
            params.put("uuid", uuid.toString());
            params.put("hostname", getHostname());
            params.put("username", username);
            params.put("password", password);
            params.put("token", getToken(username, guiToken, uuid));
            
            try {
                Object response = executeCallbackCommand(locator, "RapidDeployRetrieveStreamMD5ChecksumHandler", params);
                // A null or non-String reply throws, so callers comparing checksums never receive
                // null.
                if (!(response instanceof String)) {
                    throw new CommandExecutionException("Unexpected response type on RapidDeployRetrieveStreamMD5ChecksumHandler command.");
                }
                addContents(logFile, "Remote stream MD5 checksum is " + response + "\n");
                // The checksum is returned exactly as the server formatted it; callers compare it
                // with their own hex string using case-sensitive equals.
                return (String) response;
            } finally {
                addContents(logFile, "End Retrieving Stream MD5 Checksum at: " + new Date() + " - Completed Successfully.\n\n");
            }
        } catch (CommandExecutionException e) {
            throw e;
        } catch (InvocationTargetException e) {
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("Retrieving Stream MD5 Checksum failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("Retrieving Stream MD5 Checksum failed with the following exception: " + e.getMessage(), e);
        } finally {
        	log.debug("Finished getStreamMD5Checksum().");
        }
    }    
    
    /**
     * Reads a chunk of bytes, of size CHUNK_SIZE bytes, from a file
     * 
     * @param offset the offset to start reading from
     * 
     * @return a byte array with the bytes read
     * @throws CommandExecutionException
     */
    protected byte[] getStreamChunk(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, Long offset, String remoteFilePath) 
    		throws CommandExecutionException {
    	
        try {
            addContents(logFile, "\nStart Retrieving Stream Chunk at:" + new Date() + " Remote Path: "+ remoteFilePath + " Offset:"
                    + offset + " Buffer: " + CHUNK_SIZE + " Host: " + host + " Port: " + port + "\n");
            
        	if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }
        	
            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            // Unlike the other requests, this one adds the byte offset and the read length that
            // the remote side uses to locate the chunk.
            HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("filePath", remoteFilePath);
            params.put("agentComponent", agentComponent);
            params.put("fileOffset", offset);
            // The requested length is always CHUNK_SIZE, even for the last piece. downloadFile
            // uses the length of the returned array, not the request, to advance its offset.
            params.put("readLength", CHUNK_SIZE);
            params.put("uuid", uuid.toString());
            params.put("hostname", getHostname());
            params.put("username", username);
            params.put("password", password);
            params.put("token", getToken(username, guiToken, uuid));

            try {
                Object response = executeCallbackCommand(locator, "RapidDeployRetrieveStreamChunkHandler", params);
                // A null reply also fails this type test, so the method either returns an array or
                // throws.
                if (!(response instanceof byte[])) {
                    throw new CommandExecutionException("Unexpected response type on RapidDeployRetrieveStreamChunkHandler command.");
                }
                byte[] data = (byte[]) response;
                // Per-chunk log lines are written only when debug logging is on, which keeps large
                // transfers from flooding the log file.
                if (log.isDebugEnabled()) {
                    addContents(logFile, "Retrieved data length is " + data.length + "\n");
                }
                return data;
            } finally {
                if (log.isDebugEnabled()) {
                    addContents(logFile, "End Retrieving Stream at: " + new Date() + " - Completed Successfully.\n");
                }
            }
        } catch (CommandExecutionException e) { 
            throw e;
        } catch (InvocationTargetException e) {
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("Retrieving stream chunk failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("Retrieving stream chunk failed with the following exception: " + e.getMessage(), e);
        } finally {
            if (log.isDebugEnabled()) {
            	log.debug("Finished getStreamChunk()");
            }
        }
    }

    /**
     * Returns the length of the file
     * 
     * @return the length of the file, will be null if unable to read file
     * @throws CommandExecutionException
     */
    protected Long getStreamLength(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String remoteFilePath) 
    		throws CommandExecutionException {
    	
        addContents(logFile, "\nStart Retrieving Stream Length at: " + new Date() + " Remote Path: " + remoteFilePath + " Host: " + host
                + " Port: " + port + "\n");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }

            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("filePath", remoteFilePath);
            params.put("agentComponent", agentComponent);
            params.put("uuid", uuid.toString());
            params.put("hostname", getHostname());
            params.put("username", username);
            params.put("password", password);
            params.put("token", getToken(username, guiToken, uuid));
            
            Object response = executeCallbackCommand(locator, "RapidDeployRetrieveStreamLengthHandler", params);
            // A non-Long reply, including null, means "length unknown" and returns null instead of
            // throwing. checkAndWaitForChanging treats that as an absent remote file, and
            // downloadFile treats it as an empty one.
            if (!(response instanceof Long)) {
            	return null;
            }
            Long length = (Long) response;
            addContents(logFile, "Retrieved stream length is " + length + "\n");
            return length;
        } catch (CommandExecutionException e) { 
            throw e;
        } catch (InvocationTargetException e) {
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("Retrieving stream length failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("Retrieving stream length failed with the following exception: " + e.getMessage(), e);
        } finally {
            addContents(logFile, "End Retrieving Stream Length at: " + new Date() + " - Completed Successfully.\n\n");
            log.debug("Finished getStreamLength()");
        }
    }

    /**
     * Returns the last modified date of a file
     * 
     * @param remoteFilePath the remote file path to pull the last modified date
     * @return the last modified date of the remote file, will be null if unable to read file
     * @throws CommandExecutionException
     */
    protected Date getStreamLastModified(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String remoteFilePath) 
    		throws CommandExecutionException {
    	
        addContents(logFile, "\nStart Retrieving Stream Last Modified at: " + new Date() + " Remote Path: " + remoteFilePath + " Host: " + host
                + " Port: " + port + "\n");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }

            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("filePath", remoteFilePath);
            params.put("agentComponent", agentComponent);
            params.put("uuid", uuid.toString());
            params.put("hostname", getHostname());
            params.put("username", username);
            params.put("password", password);
            params.put("token", getToken(username, guiToken, uuid));
            
            Object response = executeCallbackCommand(locator, "RapidDeployRetrieveStreamLastModifiedServerHandler", params);
            // As with the length request, a non-Long reply returns null rather than failing.
            if (!(response instanceof Long)) {
            	return null;
            }

            Long lastModified = (Long) response;
            addContents(logFile, "Retrieved stream last modified is " + lastModified + "\n");
            // The server value is treated as milliseconds since the epoch, the unit
            // java.util.Date's constructor takes, and it is logged both raw and as a Date.
            Date lastModifiedTime = new Date(lastModified.longValue());
            addContents(logFile, "Retrieved stream last modified is " + lastModifiedTime + "\n");
            return lastModifiedTime;
        } catch (CommandExecutionException e) { 
            throw e;
        } catch (InvocationTargetException e) {
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("Retrieving stream last modified failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("Retrieving stream last modified failed with the following exception: " + e.getMessage(), e);
        } finally {
            addContents(logFile, "End Retrieving Stream Last Modified at: " + new Date() + " - Completed Successfully.\n\n");
            log.debug("Finished getStreamLastModified()");
        }
    }  
    
    /**
     * Fails fast with a CommandExecutionException when the file cannot be read, which also covers
     * a missing file. Otherwise FileServices supplies the MD5 value that isCopyRequired sends and
     * uploadFile later compares.
     */
    protected String createLocalFileChecksum(String localFilePath) throws CommandExecutionException {
        File localFile = new File(localFilePath);
        
        if ( !localFile.canRead() ){
            throw new CommandExecutionException("Can not read file " + localFilePath);
        }
        
    	return FileServices.getMD5CheckSum(localFilePath);
    }

    /**
     * Checks if a copy is required (md5 checksum does not match)
     * 
     * @param localFilePath the local file whose md5 checksum is compared
     * @param remoteFilePath the remote filepath to check
     * @return true if a copy is required, else false
     * @throws CommandExecutionException
     */
    protected boolean isCopyRequired(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localFilePath, String remoteFilePath) 
    		throws CommandExecutionException {
    	
        //Get the local file checksum
        String localFileCheckSum = createLocalFileChecksum(localFilePath);
        // The file is hashed here and then passed on, so callers that already hold a checksum
        // should use the seven-argument form to avoid hashing twice.
        return isCopyRequired(locator, agentComponent, uuid, guiToken, localFilePath, localFileCheckSum, remoteFilePath);
    }
    
    /**
     * Checks if a copy is required (md5 checksum does not match)
     * 
     * @param remoteFilePath the remote filepath to check
     * @param localFileCheckSum the md5 checksum of the local file
     * @return true if a copy is required, else false
     * @throws CommandExecutionException
     */
    protected boolean isCopyRequired(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, String localFilePath, String localFileCheckSum, String remoteFilePath) 
    		throws CommandExecutionException {
    	
        addContents(logFile, "\nStart Remote copy check at:" + new Date() + " Source: " + localFilePath + " Target: " + remoteFilePath + " Host: " + host + " Port: " + port + "\n");
        try {
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }
            if (log.isDebugEnabled()) {
                log.debug("looking for file at " + localFilePath);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Checking if server requires a copy of: " + localFilePath);
            }

            // Only fills in a missing UUID for this one call; the upload methods set theirs
            // earlier so the copy check shares it with the transfer.
            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("filePath", remoteFilePath);
            // The local checksum goes to the server as ckSum. The reply is either the marker
            // checked below or a checksum for the target.
            params.put("ckSum", localFileCheckSum);
            params.put("agentComponent", agentComponent);
            params.put("uuid", uuid.toString());
            params.put("hostname", getHostname());
            params.put("username", username);
            params.put("password", password);
            params.put("token", getToken(username, guiToken, uuid));

            Object response = executeCallbackCommand(locator, "RapidDeployCopyCheckHandler", params);
            // The marker reply means the server declined an agent-component copy. It and a
            // matching checksum both return false. Any other reply, such as a different checksum,
            // means the file must be copied.
            if (response.equals("FileNotCopy")) {
                addContents(logFile, "\nNot copying file as agent component and agentAutoUpdate is false on the target server.\n");
                log.debug("Not copying file as agent component and agentAutoUpdate is false on the target server.");
                return false;
            } else if (response.equals(localFileCheckSum)) {
                addContents(logFile, "\nSource and target files complete MD5 match, not copying:" + localFilePath + ", sourceCkSum: " + localFileCheckSum + ", targetCkSum: " + response + "\n");
            	log.debug("Source and target files complete MD5 match, not copying:" + localFilePath + ", sourceCkSum: " + localFileCheckSum + ", targetCkSum: " + response);
            	return false;
            } else {
                addContents(logFile, "\nSource and target files do not match, copying:" + localFilePath + ", sourceCkSum: " + localFileCheckSum + ", targetCkSum: " + response + "\n");
            	log.debug("Source and target files do not match, copying:" + localFilePath + ", sourceCkSum: " + localFileCheckSum + ", targetCkSum: " + response);
                return true;
            }            
        } catch (CommandExecutionException e) {
        	throw e;
        } catch (InvocationTargetException e) {
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("The copy check failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("The copy check failed with the following exception: " + e.getMessage(), e);
        } finally {
        	log.debug("Finished isCopyRequired()");
        }
    }

    /**
     * Sends one block of bytes with the append flag and the final file size, and the first call of
     * an upload must carry append false. The handler's reply is only logged as progress against
     * size, so a bad transfer is caught only by the checksum comparison the caller makes
     * afterwards.
     */
    protected void sendStreamChunk(InvokerLocator locator, boolean agentComponent, UUID uuid, boolean guiToken, byte[] fileContents, Long size, Boolean append, String remoteFilePath) 
    		throws CommandExecutionException {
    	
        addContents(logFile, "\nStart Sending Stream Chunk at:" + new Date() + " Target: "+ remoteFilePath + " Agent Component" + agentComponent + " Host: " + host + " Port: " + port +"\n");
        try {
        	
            if (log.isDebugEnabled()) {
                log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
            }
            
            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("filePath", remoteFilePath);
            params.put("fileContents", fileContents);
            // A boxed Boolean is stored, so the remote side receives the flag as an object in the
            // parameter map.
            params.put("append", append);
            params.put("finalSize", size);
            params.put("uuid", uuid.toString());
            params.put("hostname", getHostname());
            params.put("username", username);
            params.put("password", password);
            params.put("token", getToken(username, guiToken, uuid));
            params.put("agentComponent", agentComponent);
            Object response = executeCallbackCommand(locator, "RapidDeployCopyHandler", params);
            // The reply is written as progress over the total, for example "3145728/5000000" when
            // the reply is a byte count.
            addContents(logFile, "Sending Stream Chunk: " + new Date() + " - " + response + "/" + size + "\n");
            
            addContents(logFile, "End Sending Stream Chunk at: " + new Date() + " - Completed Successfully.\n\n");
        } catch (CommandExecutionException e) {
            throw e;
        } catch (InvocationTargetException e) {
        	log.error(e.getTargetException().getMessage(), e.getTargetException());
            throw new CommandExecutionException("Sending Stream Chunk failed with the following exception: " + e.getTargetException().getMessage(), e.getTargetException());
        } catch (Throwable e) {
        	log.error(e.getMessage(), e);
            throw new CommandExecutionException("Sending Stream Chunk failed with the following exception: " + e.getMessage(), e);
        } finally {
        	log.debug("Finished sendStreamChunk().");
        }
    }
}

package com.jalvilia.rapiddeploy.hsqldb.helper;

import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseConfig;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Zips a database directory with a manifest of SHA-256 hashes, then checks that manifest when the
 * zip is verified or restored.
 */
public class DatabaseHelper {
    /**
     * Both the read buffer and the stream buffers are 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int SIZE_1KB = 1024;
    private static final int SIZE_1MB = SIZE_1KB * SIZE_1KB;
    private static final int BUFF_SIZE = SIZE_1MB;

    public static File createTempFile(InputStream is, String fileName) throws IOException{
        // The temp file keeps the base name and extension of fileName, for example "db.zip" gives
        // a name starting "db" and ending ".zip".
        String baseName = FilenameUtils.getBaseName(fileName);
        File tempFile = File.createTempFile(baseName.length() < 3 ? baseName + "___".substring(baseName.length()) : baseName, "." + FilenameUtils.getExtension(fileName));
        tempFile.delete(); //We don't want to create the file yet. FileOutputStream will create the file for us. We just need an unique random name.
        FileOutputStream os = new FileOutputStream(tempFile);
        try {
            IOUtils.copy(is, os);
        }finally {
            // Both streams are closed here, including the caller's input stream.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
        return tempFile;
    }

    public static void createDbFile(DatabaseConfig config, File dbPath, File dbFile) throws IOException, NoSuchAlgorithmException{
        ZipOutputStream zos = null;
        // Only plain files directly in dbPath are zipped; subdirectories are skipped and none of
        // their contents are included.
        File[] files = dbPath.listFiles();
        Map<String, String> hashedFiles = new HashMap<String, String>();
        try{
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dbFile)));
            for(File file: files){
                if(file.isFile()){
                    hashedFiles.put(file.getName(), addDbFile(zos, file));  //Add the read in files to the zip...
                }
            }

            //Create the manifest file inside the ZIP.
            ZipEntry entry = new ZipEntry(config.getDatabase()+ ".rdmf");
            zos.putNextEntry(entry);
            zos.write(createRDMF(hashedFiles));
        }finally{
            if(zos != null) {
                zos.close();
            }
        }
    }

    /**
     * Each chunk goes to the digest and the zip entry together, so the file is read only once; the
     * Base64 SHA-256 is returned.
     */
    private static String addDbFile(ZipOutputStream zos, File file) throws FileNotFoundException, IOException, NoSuchAlgorithmException{
        //Hash the file while writing it into the ZIP.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        InputStream is = null;
        byte[] data = new byte[BUFF_SIZE];
        try{
            messageDigest.reset();
            is = new BufferedInputStream(new FileInputStream(file), BUFF_SIZE);
            ZipEntry entry = new ZipEntry(file.getName());
            zos.putNextEntry(entry);
            int count;
            while((count = is.read(data, 0, BUFF_SIZE)) != -1){
                messageDigest.update(data, 0, count);
                zos.write(data, 0, count);
            }
            //Return the hashed file in Base64 encoded format.
            return new String(Base64.encodeBase64(messageDigest.digest()));
        }finally{
            if(is != null) {
                is.close();
            }
        }
    }

    /**
     * Builds one "name=hash" line per file in map order; the bytes use the platform default
     * charset.
     */
    public static byte[] createRDMF(Map<String, String> hashedFiles){
        //Create the RapidDeploy Manifest file byte array to save into the ZIP file.
        StringBuilder mf = new StringBuilder();
        for(Map.Entry<String, String> entry: hashedFiles.entrySet()){
            mf.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        return mf.toString().getBytes();
    }

    public static void verifyDbFile(DatabaseConfig config, File dbFile) throws IOException, NoSuchAlgorithmException, ValidationException{
        File tempDir = FileServices.createTempDirectory();
        ZipInputStream zis = null;
        Map<String, String> hashedFiles = new HashMap<String, String>();
        String rdmf = null;
        ZipEntry entry = null;
        try{
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(dbFile)));
            while((entry = zis.getNextEntry()) != null){
                //First, let's grab all the data from the ZIP... We'll just store it in a temp file...
                if(entry.getName().equals(config.getDatabase() + ".rdmf")){
                    //It's the RapidDeploy Manifest File... We'll save this...
                    rdmf = getRDMF(zis);
                }else{
                    // Only the last part of the entry name is kept, so each file lands directly in
                    // the target directory; entries with the same base name overwrite each other
                    // and keep the last hash.
                    File file = new File(tempDir, new File(entry.getName()).getName());
                    //Here is a good place to conduct our RDMF verification anyways. Get the
                    //Computed Hashed value of our files to compare with the one we read.
                    //We can do the file copying here and save ourselves trouble.
                    hashedFiles.put(file.getName(), getDbFile(zis, file));
                }
            }
            //Now compare...
            if(!verifyRDMF(rdmf, hashedFiles)){
                //Verification failed, we shouldn't restore this particular ZIP bundle.
                throw new ValidationException("Database Manifest validation has failed!");
            }
        }finally{
            if(zis != null) {
                zis.close();
            }
            // The extracted files are used only to hash them, so the temp directory is deleted
            // whether or not verification passes.
            FileServices.delete(tempDir, false);
        }
    }

    /**
     * Files are written into dbPath while they are hashed, so they are already in place before the
     * result is known; a false return does not undo the writes.
     */
    public static boolean restoreDbFile(DatabaseConfig config, File dbPath, File dbFile) throws IOException, NoSuchAlgorithmException{
        ZipInputStream zis = null;
        Map<String, String> hashedFiles = new HashMap<String, String>();
        String rdmf = null;
        ZipEntry entry = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(dbFile)));
            while((entry = zis.getNextEntry()) != null){
                //First, let's grab all the data from the ZIP... We'll store it in the database directory...
                if(entry.getName().equals(config.getDatabase() + ".rdmf")){
                    //It's the RapidDeploy Manifest File... We'll save this...
                    rdmf = getRDMF(zis);
                }else{
                    // Only the last part of the entry name is kept, so every file is written
                    // directly inside dbPath.
                    File file = new File(dbPath, new File(entry.getName()).getName());
                    //Here is a good place to conduct our RDMF verification anyways. Get the
                    //Computed Hashed value of our files to compare with the one we read.
                    //We can do the file copying here and save ourselves trouble.
                    hashedFiles.put(file.getName(), getDbFile(zis, file));
                }
            }
            //Now compare...
            return verifyRDMF(rdmf, hashedFiles);
        }finally{
            if(zis != null) {
                zis.close();
            }
        }
    }

    /**
     * Reads the remaining bytes of the current zip entry and decodes them with the platform
     * default charset.
     */
    private static String getRDMF(ZipInputStream zis) throws IOException{
        OutputStream os = null;
        try{
            int count = -1;
            byte[] data = new byte[BUFF_SIZE];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            os = new BufferedOutputStream(baos, BUFF_SIZE);
            while ((count = zis.read(data, 0, BUFF_SIZE)) != -1){
                os.write(data, 0, count);
            }
            os.flush();
            return new String(baos.toByteArray());
        }finally{
            if(os != null){ 
                os.close();
            }
        }
    }

    /**
     * Writes the current zip entry to file and returns its Base64 SHA-256 hash, computed on the
     * same bytes.
     */
    private static String getDbFile(ZipInputStream zis, File file) throws NoSuchAlgorithmException, FileNotFoundException, IOException{
        OutputStream os = null;
        try{
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            int count = -1;
            byte[] data = new byte[BUFF_SIZE];
            os = new BufferedOutputStream(new FileOutputStream(file), BUFF_SIZE);
            while ((count = zis.read(data, 0, BUFF_SIZE)) != -1){
                messageDigest.update(data, 0, count);   //Update the digest as we go...
                os.write(data, 0, count);               //Save over that data...
            }
            os.flush();
            return new String(Base64.encodeBase64(messageDigest.digest()));
        }finally{
            if(os != null){ 
                os.close();
            }
        }
    }

    /**
     * A missing manifest or any line with no "=" fails verification; otherwise the manifest must
     * list exactly the same names and hashes as the computed map.
     */
    private static boolean verifyRDMF(String rdmf, Map<String, String> newHashedFiles) throws IOException{
        //Compare the manifest's name=hash lines with the computed hashes.
        if(rdmf != null){
            Map<String, String> oldHashedFiles = new HashMap<String, String>();
            BufferedReader reader = null;
            try{
                reader = new BufferedReader(new StringReader(rdmf));
                String line = null;
                while((line = reader.readLine()) != null){
                    // The limit of 2 splits on the first "=" only, so any "=" padding in a Base64
                    // hash stays in the value.
                    final String[] strings = line.split("=", 2);
                    if(strings.length < 2){
                        return false;
                    }
                    oldHashedFiles.put(strings[0], strings[1]);
                }
                return oldHashedFiles.equals(newHashedFiles);
            }finally{
                if(reader != null){ 
                    reader.close();
                }
            }
        }
        return false;
    }

    public static Properties loadProperties(File propertiesFile) throws FileNotFoundException, IOException{
        Properties properties = new Properties();
        FileInputStream fis = new FileInputStream(propertiesFile);
        try{
            properties.load(fis);
        }finally{
            IOUtils.closeQuietly(fis);
        }
        return properties;
    }

    public static void writeDBProperties(File dbProperties, boolean modified) throws FileNotFoundException, IOException {
        //Set the HSQL DB "modified" flag.
        final Properties dbProps = DatabaseHelper.loadProperties(dbProperties);
        // Only the "modified" key changes; other keys in the file are loaded first and written
        // back.
        dbProps.setProperty("modified", modified ? "yes" : "no");

        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(dbProperties);
            // Storing rewrites the whole file, so its original comments and key order are not
            // kept.
            dbProps.store(fos, "HSQL Database Engine 2.7.4");
        }finally{
            IOUtils.closeQuietly(fos);
        }
    }

    public static void writeRDProperties(DatabaseConfig config, File rdProperties) throws FileNotFoundException, IOException {
        //Write the RapidDeploy database update setting.
        final Properties dbProps = new Properties();
        // The file is built from scratch and holds only this one setting, replacing any earlier
        // contents.
        dbProps.setProperty("rapiddeploy.database.update", config.getDbUpdate());

        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(rdProperties);
            dbProps.store(fos, "RapidDeploy HSQL Database");
        }finally{
            IOUtils.closeQuietly(fos);
        }
    }
}

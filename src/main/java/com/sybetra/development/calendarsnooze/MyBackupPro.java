/*
 * Content provider that lets an external backup app copy this app's database and preference files
 * out and back in. Each entry in backupPaths gets a getfileN and a putfileN URI. openFile returns
 * a descriptor for reading the local file or for overwriting it, but only after the other app's
 * provider at proUriPrefix or freeUriPrefix answers the MyBackupAuth query with 1. query serves
 * the file list, a version check, an inflate step that unpacks directory entries sent as a zip,
 * and start and done hooks. Storage paths come from initPaths, which the file-list query, inflate
 * and putfile run before touching files.
 */
package com.sybetra.development.calendarsnooze;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MyBackupPro extends ContentProvider{

    /**
     * Authorities of the two companion providers. openFile accepts a request if either one
     * authorizes it, and findSdCardPath asks the first and then the second.
     */
    private final String proUriPrefix = "content://com.rerware.android.MyBackupPro";
    private final String freeUriPrefix = "content://com.rerware.android.MyBackup";
    /**
     * Not changed in this class; it is passed as findPrimaryStorage to getStoragePath, so the
     * fallback takes the primary-storage branch.
     */
    boolean backupAllowed = true;
    boolean sdCardAvailable = true;

    private final String ownAuthority = "com.sybetra.development.calendarsnooze.MyBackupPro";

    public class BackupFile {
        public String path;
    }

    /**
     * resolveSdPath swaps the literal /sdcard prefix for sdCardRoot, which holds the value chosen
     * by initPaths once that has run.
     */
    String dataRoot = "/data/data";
    String sdCardRoot = "/sdcard";




    // files to be backed up and restored
    private String[] backupPaths = {
            dataRoot+"/com.sybetra.development.calendarsnooze/databases/snoozeCalendar.db",
            dataRoot+"/com.sybetra.development.calendarsnooze/shared_prefs/com.sybetra.development.calendarsnooze_preferences.xml",

    };


    /**
     * Zip used to move a directory entry. initPaths sets it to MyBackupTemp.zip under sdCardRoot,
     * so it stays empty until initPaths has run once.
     */
    private String tempZipPath = "";

    /**
     * zipDirectory and unzip catch and print their own exceptions, so callers cannot tell whether
     * they finished.
     */
    private static class FileUtils {
        /**
         * Walks directoryToZip depth first and writes every regular file as an entry named by its
         * path with the baseDirectory prefix cut off. Example: base /x/d and file /x/d/a/b.txt
         * give the entry /a/b.txt, which unzip later appends to its location.
         */
        private static void zipDirectory(String directoryToZip, String baseDirectory,
                                         ZipOutputStream zos) {
            try {
                File directory = new File(directoryToZip);

                String[] fileList = directory.list();
                byte data[] = new byte[2156];

                // An exception on any file ends the whole walk, leaving the entries written so far
                // in the stream.
                for (int i = 0; i < fileList.length; i++) {
                    File source = new File(directory, fileList[i]);
                    if (!source.isDirectory()) {
                        FileInputStream fis = new FileInputStream(source);
                        ZipEntry zipEntry = new ZipEntry(source.getPath().substring(
                                baseDirectory.length()));
                        zos.putNextEntry(zipEntry);

                        int count;

                        while ((count = fis.read(data)) != -1) {
                            zos.write(data, 0, count);
                        }
                        fis.close();
                    }
                    else {
                        zipDirectory(source.getPath(), baseDirectory, zos);
                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }	// zipDirectory
        /**
         * Writes each entry to location plus the entry name, creating missing parent folders
         * first. A failed entry is printed and skipped, and the remaining entries are still read.
         */
        private static void unzip(String zipFile, String location) {
            try {
                FileInputStream fin = new FileInputStream(zipFile);
                ZipInputStream zin = new ZipInputStream(new  BufferedInputStream(fin));
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    try {
                        System.out.println("Extracting: " + ze);
                        byte[] buf = new byte[2048];

                        File unzippedFile = new File(location+ze.getName());

                        // here we need to create the folder if its not created yet
                        File parent = new File(unzippedFile.getParent());
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }

                        FileOutputStream fout = new FileOutputStream(unzippedFile);
                        BufferedOutputStream bufferOut = new BufferedOutputStream(fout,2048);

                        int n = 0;
                        while ((n=zin.read(buf, 0, 2048)) != -1) {
                            bufferOut.write(buf,0,n);
                        }

                        bufferOut.flush();
                        bufferOut.close();

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                zin.close();
            }
            catch (Exception e) {
                e.printStackTrace();

            }
        }	// unzip
        /**
         * Deletes children before their directory, because a non-empty directory cannot be
         * deleted; the first child that fails stops the walk and returns false.
         */
        private static boolean deleteRecursive(String fileOrDirectory) {
            File checkItem= null;
            try {
                checkItem = new File(fileOrDirectory);
                if (checkItem.isDirectory()) {
                    String[] children = checkItem.list();
                    for (int i = 0; i < children.length; i++) {
                        if (!deleteRecursive(checkItem.getPath()+"/" +children[i])) {
                            return(false);
                        }

                    }
                }
            } catch (Exception e) {}
            return(checkItem.delete());
        }
        /**
         * Classifies Build.MODEL by case-insensitive substring search: 1 for the first pattern, 2
         * for any of the next three, 0 otherwise. Pattern.quote makes each string match literally.
         */
        private static int detectDeviceType() {
            // 0 = Other
            int returnCode = 0;

            String device = Build.MODEL;
            Pattern device_regex = Pattern.compile(Pattern.quote("ADR6300"), Pattern.CASE_INSENSITIVE);
            Matcher thisMatch = device_regex.matcher(device);
            if (thisMatch.find()) {
                returnCode = 1; // 1 = ADR6300
            }
            else {
                Pattern device_regex2 = Pattern.compile(Pattern.quote("Samsung Galaxy"), Pattern.CASE_INSENSITIVE);
                Matcher thisMatch2 = device_regex2.matcher(device);
                if (thisMatch2.find()) {
                    returnCode = 2; // 2= Samsung phones
                }
                else {
                    Pattern device_regex3 = Pattern.compile(Pattern.quote("SGH-T959"), Pattern.CASE_INSENSITIVE);
                    Matcher thisMatch3 = device_regex3.matcher(device);
                    if (thisMatch3.find()) {
                        returnCode = 2; // 2=Samsung phones
                    }
                    else {
                        Pattern device_regex4 = Pattern.compile(Pattern.quote("GT-I9000"), Pattern.CASE_INSENSITIVE);
                        Matcher thisMatch4 = device_regex4.matcher(device);
                        if (thisMatch4.find()) {
                            returnCode = 2; // 2=Samsung phones
                        }
                    }
                }
            }
            return returnCode;
        }
        /**
         * With findPrimaryStorage false the result is /emmc for device type 1 and /sdcard
         * otherwise. With true it is /sdcard/sd for type 2, or the platform external storage
         * directory, when storage is mounted, and /sdcard when it is not.
         */
        private static String getStoragePath(boolean findPrimaryStorage) {
            String resultPath = "/sdcard";

            if (findPrimaryStorage == false) {
                if (detectDeviceType() == 1) {
                    resultPath = "/emmc";
                }
                else if (detectDeviceType() ==2 ) {
                    resultPath = "/sdcard";
                }
            }
            else {
                String extStorageState = Environment.getExternalStorageState();
                if (extStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    if (detectDeviceType() == 2)
                        resultPath = "/sdcard/sd";
                    else
                        resultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }
            return resultPath;
        }


    }

    /**
     * One entry per backupPaths item, built in onCreate; the list index is the N used in getfileN,
     * putfileN and the inflate URI.
     */
    private List<BackupFile> backupFiles;
    /**
     * Scratch field that onCreate, query and openFile each set before reading, so no call relies
     * on its value from an earlier one.
     */
    private BackupFile currentFile;
    private UriMatcher uriMatcher;
    /**
     * Lowest client version the version query accepts; at -1 every version of zero or higher
     * passes.
     */
    private int minClientVersion = -1;

    public MyBackupPro() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Codes for the fixed URIs start at 1000 to stay clear of the per-file codes 0, 1, 2 and so on
     * assigned in onCreate.
     */
    private final int queryCode = 1000;
    private final int versionCode = 1001;
    private final int inflateCode = 1002;
    private final int backupStartedCode = 1003;
    private final int backupDoneCode = 1004;
    private final int restoreStartedCode = 1005;
    private final int restoreDoneCode = 1006;



    @Override
    public boolean onCreate() {
        int i;
        int uriCode = -1;

        // With NO_MATCH as the root code, unknown URIs return -1 from match and fall to the
        // default case.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ownAuthority, "MyBackupQuery", queryCode);
        uriMatcher.addURI(ownAuthority, "MyBackupQueryVersion/#", versionCode);
        uriMatcher.addURI(ownAuthority, "MyBackupQueryInflate/#", inflateCode);
        uriMatcher.addURI(ownAuthority, "MyBackupBackupStarted", backupStartedCode);
        uriMatcher.addURI(ownAuthority, "MyBackupBackupDone", backupDoneCode);
        uriMatcher.addURI(ownAuthority, "MyBackupRestoreStarted", restoreStartedCode);
        uriMatcher.addURI(ownAuthority, "MyBackupRestoreDone", restoreDoneCode);

        backupFiles = new ArrayList<BackupFile>();

        for (i=0;i<backupPaths.length;i++) {
            currentFile = new BackupFile();
            currentFile.path = backupPaths[i];
            backupFiles.add(currentFile);
        }

        // even codes are getfile uris, odd codes putfile uris
        for (i=0;i<backupFiles.size();i++) {
            // uriCode starts at -1, so file i gets getfile code 2i and putfile code 2i+1. With the
            // two paths this gives getfile0=0, putfile0=1, getfile1=2, putfile1=3. openFile relies
            // on this to read the direction from the parity and the file from code/2.
            uriCode++;
            uriMatcher.addURI(ownAuthority, "getfile"+i+"/#", uriCode);
            uriCode++;
            uriMatcher.addURI(ownAuthority, "putfile"+i+"/#", uriCode);
        }

        return false;
    }
    /**
     * Must run before any path is resolved: it fixes sdCardRoot and tempZipPath and records
     * whether external storage is mounted.
     */
    private void initPaths() {
        /*
         * Sets the sdcard paths.
         */
        sdCardRoot = findSdCardPath();
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            sdCardAvailable = false;
        }

        tempZipPath = sdCardRoot+"/MyBackupTemp.zip";
    }
    private void onBackupStarted() {
        /*
         * Called when the backup starts with URI
         * 'MyBackupBackupStarted'
         */

    }
    private void onBackupDone() {
        /*
         * Called when the backup is complete with URI
         * 'MyBackupBackupDone'
         */


    }
    private void onRestoreStarted() {
        /*
         * Called when the restore starts with URI
         * 'MyBackupRestoreStarted'
         */


    }
    private void onRestoreDone() {
        /*
         * Called when the restore is complete with URI
         * 'MyBackupRestoreDone'
         */
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int index=-1;

        switch (uriMatcher.match(uri)) {
            // Returns one URI_NAME row per file (file0, file1 and so on), which tells the caller
            // how many getfile and putfile pairs exist. It also runs initPaths so later openFile
            // calls see resolved paths.
            case queryCode:
                initPaths();
                index = 0;
                String[] queryColumns = new String[1];
                queryColumns[0] = "URI_NAME";
                MatrixCursor outputCursor = new MatrixCursor(queryColumns);

                while(index<backupFiles.size()) {
                    outputCursor.addRow(new Object[] {"file"+index});
                    index++;
                }
                return outputCursor;
            case versionCode:
                // Segment 0 is MyBackupQueryVersion and segment 1 is the number matched by #. For
                // MyBackupQueryVersion/3, 3 >= -1 gives a single row holding 1.
                int clientVersion = Integer.parseInt(uri.getPathSegments().get(1));
                int compatible = 0;

                if (clientVersion>=minClientVersion) {
                    compatible = 1;
                }
                String[] versionColumns = new String[1];
                versionColumns[0] = "VERSION_COMPATIBLE";
                MatrixCursor versionCursor = new MatrixCursor(versionColumns);
                versionCursor.addRow(new Object[] {compatible});
                return versionCursor;
            case inflateCode:
                initPaths();

                // The index picks the file whose putfile zip is unpacked; backupFiles.get throws
                // for an index beyond the list.
                index = Integer.parseInt(uri.getPathSegments().get(1));
                currentFile = backupFiles.get(index);
                // Only directory entries, marked by a trailing slash, travel as a zip. Plain files
                // were already written directly through putfile, so nothing is done for them.
                if (currentFile.path.endsWith("/")) {
                    // File is a directory, need to unzip it!

                    // first clear directory...
                    FileUtils.deleteRecursive(resolveSdPath(currentFile.path));
                    File unzippedDir = new File(resolveSdPath(currentFile.path));
                    if (!unzippedDir.exists()) {
                        unzippedDir.mkdirs();
                    }
                    FileUtils.unzip(tempZipPath,resolveSdPath(currentFile.path));
                    new File(tempZipPath).delete();


                }

                return null;

            // Each lifecycle case calls its hook. An exception breaks out to the final return,
            // which also gives null, so the caller sees the same result either way.
            case backupStartedCode:
                try {
                    onBackupStarted();
                } catch (Exception e) {
                    break;
                }
                return null;
            case backupDoneCode:
                try {
                    onBackupDone();
                } catch (Exception e) {
                    break;
                }
                return null;
            case restoreStartedCode:
                try {
                    onRestoreStarted();
                } catch(Exception e) {
                    break;
                }
                return null;
            case restoreDoneCode:
                try {
                    onRestoreDone();
                } catch (Exception e) {
                    break;
                }
                return null;
            default:
                break;
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
        File outputFile = null;
        ParcelFileDescriptor outputDescriptor = null;
        int matchCode = uriMatcher.match(uri);
        // Segment 1 is the number after getfileN/ or putfileN/; a non-numeric segment throws
        // NumberFormatException out of openFile.
        int index = Integer.parseInt(uri.getPathSegments().get(1));

        if (queryAuthorization(proUriPrefix,index) == 1 || queryAuthorization(freeUriPrefix, index) == 1) {
            if ((matchCode%2)==0)  {
                // we are making a getfile Uri..
                currentFile = backupFiles.get((int) Math.floor(matchCode/2));
                String localPath = "";
                if (currentFile.path.endsWith("/"))
                    localPath = tempZipPath;
                else
                    localPath = resolveSdPath(currentFile.path);

                // A directory is zipped into tempZipPath and that zip is served instead. This
                // branch does not call initPaths, so it uses tempZipPath as last set by an earlier
                // initPaths call.
                if (currentFile.path.endsWith("/")) {
                    try {
                        ZipOutputStream output = new ZipOutputStream(new FileOutputStream(tempZipPath));
                        FileUtils.zipDirectory(resolveSdPath(currentFile.path), resolveSdPath(currentFile.path), output);
                        output.close();
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    }
                }

                outputFile = new File(localPath);
                // The descriptor is opened before the temporary zip is deleted; on Linux an open
                // descriptor keeps the data readable after the name is removed.
                outputDescriptor = ParcelFileDescriptor.open(outputFile,ParcelFileDescriptor.MODE_READ_WRITE);
                if (currentFile.path.endsWith("/"))  {
                    new File(tempZipPath).delete();
                }


            } else {
                // we are making a putFile Uri...
                initPaths();
                currentFile = backupFiles.get((int) Math.floor(matchCode/2));

                String localPath = "";
                if (currentFile.path.endsWith("/"))
                    localPath = tempZipPath;
                else
                    localPath = resolveSdPath(currentFile.path);
                // The target is deleted and recreated empty, so the caller's writes replace the
                // old content rather than overlaying it. Parent folders are created first in case
                // they do not exist yet.
                File targetFile = new File(localPath);
                targetFile.delete();
                File parent = new File(targetFile.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                if(!targetFile.exists()) {
                    try {
                        targetFile.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                outputDescriptor = ParcelFileDescriptor.open(targetFile,ParcelFileDescriptor.MODE_READ_WRITE);
            }
        } else {
            outputFile = null;
            outputDescriptor = null;
        }
        return outputDescriptor;
    }

    /**
     * Asks the companion provider for prefix/MyBackupAuth/index and keeps the first column of the
     * last row. A missing provider, a null or empty cursor, or any exception leaves 0, which
     * openFile treats as refusal.
     */
    private int queryAuthorization(String prefix, int index) {
        int authorization = 0;

        try {
            Uri BackupAuth = Uri.parse(prefix+"/MyBackupAuth/"+index);
            Cursor returnCursor = getContext().getContentResolver().query(BackupAuth, null, null, null, null);
            if (returnCursor!=null) {
                if (returnCursor.moveToFirst()) {
                    do {
                        authorization = returnCursor.getInt(0);
                    } while(returnCursor.moveToNext());
                }
                returnCursor.close();
            }
            else {
                authorization = 0;
            }
        } catch(Exception e) {
            System.out.print(e.getMessage());
        }

        return authorization;

    }
    /**
     * Replaces every occurrence of /sdcard with sdCardRoot, so /sdcard/app/x.db with root
     * /storage/emulated/0 becomes /storage/emulated/0/app/x.db. The current backupPaths start with
     * /data/data and pass through unchanged.
     */
    private String resolveSdPath(String input) {
        return input.replace("/sdcard",sdCardRoot);
    }
    /**
     * When storage is mounted, asks the pro provider for MyBackupSDPath, then the free one, and
     * takes the last row's string. It falls back to getStoragePath only when neither answers or
     * the query throws. When storage is not mounted, it returns the platform external storage
     * directory directly.
     */
    private String findSdCardPath() {
        String returnPath = "";
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            // No external storage!
            returnPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else {
            try {

                Cursor returnCursor = getContext().getContentResolver().query(Uri.parse(proUriPrefix+"/MyBackupSDPath/"), null, null, null, null);
                if (returnCursor==null)
                    returnCursor = getContext().getContentResolver().query(Uri.parse(freeUriPrefix+"/MyBackupSDPath/"), null, null, null, null);

                if (returnCursor!=null) {
                    if (returnCursor.moveToFirst()) {
                        do {
                            returnPath = returnCursor.getString(0);
                        } while(returnCursor.moveToNext());
                    } else {
                    }
                    returnCursor.close();
                } else {
                    returnPath = FileUtils.getStoragePath(backupAllowed);
                }
            } catch (Exception e) {
                returnPath = FileUtils.getStoragePath(backupAllowed);
            }
        }
        return returnPath;
    }
}

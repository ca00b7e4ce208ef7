/*
 * Static helpers for reading and writing whole files as bytes or text, copying, recursive listing
 * and recursive deletion. The text readers share readText, which drains any Reader into a string
 * and then closes it. listFiles and deleteDirectory both recurse into subdirectories. Read loops
 * use fixed buffers of 2048 bytes or 512 chars. In the text methods, errors while closing are
 * printed rather than thrown.
 */
package com.elvabex.extras.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileUtil {
    
    /**
     * Creates or truncates f and writes all the bytes in one call.
     */
    public static void writeBinaryFile(File f, byte[] bytes) throws IOException {
        OutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
        fos.write(bytes);
        fos.close();
    }
    
    /**
     * Holds the whole file in memory in a ByteArrayOutputStream before returning its contents.
     */
    public static byte[] readBinaryFile(File f) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int l = 0;
        InputStream is = new FileInputStream(f);
        while((l = is.read(buf)) > 0) {
            baos.write(buf, 0, l);
        }
        is.close();
        baos.close();
        return baos.toByteArray();
    }
    
    /**
     * FileReader decodes with the platform default charset.
     */
    public static String readTextFile(String f) throws IOException {
        return readText(new FileReader(f));
    }
    
    /**
     * Reads until end of stream and closes r in finally, so the caller must not reuse it. An empty
     * reader yields an empty string.
     */
    public static String readText(Reader r) throws IOException {
        StringWriter w = null;
        try {
            w = new StringWriter();
            char[] buf = new char[512];
            int l = 0;
            while((l = r.read(buf)) > 0) {
                w.write(buf, 0, l);
            }
            return w.toString();
        }
        finally {
            try {
                if(r != null) {
                    r.close();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            try {
                if(w != null) {
                    w.close();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }            
        }
    }
    
    public static void writeTextFile(String f, String content) throws IOException {
        writeTextFile(f, content, false);
    }
    
    /**
     * With append true the content goes to the end of an existing file; otherwise the file is
     * overwritten. FileWriter uses the platform default charset.
     */
    public static void writeTextFile(String f, String content, boolean append) throws IOException {
        FileWriter w = null;
        try {
            w = new FileWriter(f, append);
            w.write(content);
        }
        finally {
            if(w != null) {
                try {
                    w.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }   
            }
        }
    }
    
    public static List<File> listFiles(String pathName) {
        return listFiles(new File(pathName), new LinkedList<String>());
    }
    
    public static List<File> listFiles(String pathName, List<String> excludeDirs) {
        return listFiles(new File(pathName), excludeDirs);
    }
    
    /**
     * Returns only regular files, collected depth-first in the order listFiles reports them.
     * excludeDirs is matched against a directory's bare name at every depth, including path
     * itself, so excluding "target" skips every directory with that name. A plain file, a missing
     * path or a null listing yields an empty list.
     */
    public static List<File> listFiles(File path, List<String> excludeDirs) {
        List<File> list = new ArrayList<File>();
        if (path.isDirectory() && !excludeDirs.contains(path.getName())) {
            File[] files = path.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    list.addAll(listFiles(files[i], excludeDirs));
                } else {
                    list.add(files[i]);
                }
            }
        }
        return list;
    }
    
    /**
     * Copies in 2048-byte chunks until read returns -1. The target is created or truncated.
     */
    public static void copyFile(File source, File target) throws IOException {
        byte [] buf = new byte[2048];
        InputStream is = new FileInputStream(source);
        OutputStream os = new FileOutputStream(target);
        int s = is.read(buf);
        while (s > -1) {
            os.write(buf, 0, s);
            s = is.read(buf);
        }
        os.close();
        is.close();
    }
    
    /**
     * Deletes children before the directory itself, since a directory can only be deleted when
     * empty. The boolean results of delete are ignored, so a file that can't be removed is left
     * without notice.
     */
    public static void deleteDirectory(File directory) throws IOException {
        if (directory.exists()) {
            File [] files = directory.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
            directory.delete();
        }
    }

}

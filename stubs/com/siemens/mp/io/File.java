/*
 * Stand-in for the Siemens file API (not Siemens' code). It works on the phone's own file system
 * through JSR-75 FileConnection, the same files the importers read; paths are given without the
 * "file:///" prefix.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class File {
    private final Vector open = new Vector();

    private static FileConnection connect(String path) throws IOException {
        return (FileConnection) Connector.open("file:///" + path);
    }

    /** Returns a handle, or -1 if the file does not exist. */
    public int open(String path) throws IOException {
        FileConnection fc = connect(path);
        if (!fc.exists()) {
            fc.close();
            return -1;
        }
        open.addElement(fc);
        return open.size() - 1;
    }

    public int length(int handle) throws IOException {
        return (int) ((FileConnection) open.elementAt(handle)).fileSize();
    }

    public void close(int handle) throws IOException {
        ((FileConnection) open.elementAt(handle)).close();
        open.setElementAt(null, handle);
    }

    public static int delete(String path) throws IOException {
        FileConnection fc = connect(path);
        try {
            fc.delete();
        } finally {
            fc.close();
        }
        return 1;
    }

    public static String[] list(String path) throws IOException {
        FileConnection fc = connect(path + "/");
        try {
            Vector names = new Vector();
            for (Enumeration e = fc.list(); e.hasMoreElements();) {
                names.addElement(e.nextElement());
            }
            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        } finally {
            fc.close();
        }
    }
}

/*
 * Stand-in for a GPS receiver on a serial port (not the emulator's code): MicroEmulator's
 * Connector hands "comm:" URLs to this class. The port's input stream plays the GPS log
 * (stubs.GpsLog), one fix a second; after the last fix the port stays open and silent.
 */
package org.microemu.cldc.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import stubs.GpsLog;

public class Connection implements ConnectionImplementation, CommConnection {
    private int baudRate = 4800;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts)
            throws IOException {
        String port = url.substring(url.indexOf(':') + 1);
        int options = port.indexOf(';');
        String ports = "," + System.getProperty("microedition.commports", "") + ",";
        if (ports.indexOf("," + (options < 0 ? port : port.substring(0, options)) + ",") < 0) {
            throw new IOException("no such port: " + port);
        }
        int rate = url.indexOf("baudrate=");
        if (rate >= 0) {
            int end = url.indexOf(';', rate);
            baudRate = Integer.parseInt(url.substring(rate + 9, end < 0 ? url.length() : end));
        }
        return this;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public InputStream openInputStream() throws IOException {
        final Vector fixes = GpsLog.readFixes();
        final long start = System.currentTimeMillis();
        return new InputStream() {
            private byte[] current = new byte[0];
            private int pos;
            private int next;

            /** Takes in the fixes whose time has come. */
            private void fill() {
                long due = (System.currentTimeMillis() - start) / GpsLog.INTERVAL + 1;
                if (pos == current.length && next < fixes.size() && next < due) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    while (next < fixes.size() && next < due) {
                        byte[] text = GpsLog.text((Vector) fixes.elementAt(next++)).getBytes();
                        b.write(text, 0, text.length);
                    }
                    current = b.toByteArray();
                    pos = 0;
                }
            }

            public synchronized int available() {
                fill();
                return current.length - pos;
            }

            public synchronized int read() throws IOException {
                while (available() == 0) {
                    if (closed || !GpsLog.waitUntil(System.currentTimeMillis() + 100)) {
                        return -1;
                    }
                }
                return current[pos++] & 0xff;
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /**
     * Bytes written go into a new in-memory buffer and reach nothing, while a real serial port
     * sends them to the device.
     */
    public OutputStream openOutputStream() {
        return new ByteArrayOutputStream();
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        closed = true;
    }
}

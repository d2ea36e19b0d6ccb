/*
 * Stand-in for the serial printer device: no JNI and no tty. The device is a plain file (the path
 * the serial_device setting names). Every byte the app writes is appended to it, and the
 * printer's status bytes are read from "<device>.status" beside it.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

    private final FileOutputStream mFileOutputStream;
    private final StatusInputStream mFileInputStream;

    /**
     * Fails like opening a missing or inaccessible device node: IOException when the file does not
     * exist, SecurityException when it cannot be read and written. The baud rate and flags are
     * irrelevant for a file.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.isFile()) {
            throw new IOException("No serial device " + device);
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No access to " + device);
        }
        mFileOutputStream = new FileOutputStream(device, true);
        mFileInputStream = new StatusInputStream(new File(device.getPath() + ".status"));
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        mFileInputStream.close();
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * What the printer sends back: the bytes appended to the status file after the port opened,
     * as a printer sends each status byte once. Like a quiet printer, a read blocks while there
     * is nothing new (or no file); it ends with InterruptedIOException when the reading thread is
     * interrupted and with IOException once the port is closed. Each read returns the bytes
     * available at that moment, so a single 0x00 appended gives one read of size 1.
     */
    private static class StatusInputStream extends InputStream {

        private static final long POLL_MS = 100;

        private final File file;
        private long position;
        private volatile boolean closed;

        StatusInputStream(File file) {
            this.file = file;
            this.position = file.length();
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            read(b, 0, 1);
            return b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (true) {
                int n = readAvailable(b, off, len);
                if (n > 0) {
                    return n;
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
        }

        @Override
        public int available() throws IOException {
            if (closed) {
                throw new IOException("Serial port closed");
            }
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0, file.length() - position));
        }

        @Override
        public void close() {
            closed = true;
        }

        // Synchronized only around the file access, so a reader waiting for data never holds the
        // lock while it sleeps.
        private synchronized int readAvailable(byte[] b, int off, int len) throws IOException {
            int n = Math.min(len, available());
            if (n == 0) {
                return 0;
            }
            RandomAccessFile raf;
            try {
                raf = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                return 0;  // removed meanwhile: nothing to say
            }
            try {
                raf.seek(position);
                n = raf.read(b, off, n);
            } finally {
                raf.close();
            }
            if (n <= 0) {
                return 0;
            }
            position += n;
            return n;
        }
    }
}

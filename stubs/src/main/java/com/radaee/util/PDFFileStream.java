// Stand-in for the Radaee PDF SDK's com.radaee.util.PDFFileStream (commercial SDK, not served by any
// registry): only the members the app calls, written from its callers.
package com.radaee.util;

import com.radaee.pdf.Document;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random-access read stream over a local file, for Document.OpenStream.
 */
public class PDFFileStream implements Document.PDFStream {

    private RandomAccessFile mFile;

    public boolean open(String path) {
        close();
        try {
            mFile = new RandomAccessFile(path, "r");
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void close() {
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException ignored) {
            }
            mFile = null;
        }
    }

    @Override
    public int get_error() {
        return mFile == null ? -10 : 0;
    }

    @Override
    public long get_size() {
        try {
            return mFile.length();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public boolean seek(long pos) {
        try {
            mFile.seek(pos);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int read(byte[] data) {
        try {
            return mFile.read(data);
        } catch (IOException e) {
            return -1;
        }
    }
}

/*
 * Wraps the stream the multipart body is written to, so each write counts its bytes and passes the
 * running total to the listener.
 */
package com.pelnotec.android;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that tells its listener how many bytes have been written so far, so an upload
 * can report its progress.
 */
class PelnoTecMultipartEntity extends MultipartEntity {

    interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener mListener;

    PelnoTecMultipartEntity(ProgressListener listener) {
        super();
        mListener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new wrapper is made for each writeTo call, so the count starts at zero every time the
        // body is written.
        super.writeTo(new FilterOutputStream(outstream) {
            private long mTransferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writing the whole slice directly avoids FilterOutputStream's byte-by-byte
                // default and reports once per call: two 4096-byte writes report 4096, then 8192.
                out.write(b, off, len);
                mTransferred += len;
                mListener.transferred(mTransferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                mTransferred++;
                mListener.transferred(mTransferred);
            }
        });
    }
}

/*
 * Wraps an HttpMime MultipartEntityBuilder. Parts are added to the builder, and every HttpEntity
 * method delegates to an entity that is built once, on first use. writeTo wraps the target stream
 * so each write reports the running byte total to the listener, which lets a caller show upload
 * progress.
 */
package org.bralalio.xmpp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * A multipart/form-data entity that reports the number of bytes written so far while it is sent.
 * The parts are fixed the first time the entity is measured or written.
 */
public class AndroidMultiPartEntity implements HttpEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    private final ProgressListener listener;
    /**
     * Null until the first entity method runs. Parts added to the builder after that never reach
     * the built entity.
     */
    private HttpEntity entity;

    public AndroidMultiPartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    public void addPart(String name, ContentBody body) {
        builder.addPart(name, body);
    }

    private HttpEntity getEntity() {
        if (entity == null) {
            entity = builder.build();
        }
        return entity;
    }

    @Override
    public long getContentLength() {
        return getEntity().getContentLength();
    }

    @Override
    public Header getContentType() {
        return getEntity().getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return getEntity().getContentEncoding();
    }

    @Override
    public boolean isRepeatable() {
        return getEntity().isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return getEntity().isChunked();
    }

    @Override
    public boolean isStreaming() {
        return getEntity().isStreaming();
    }

    @Override
    public InputStream getContent() throws IOException {
        return getEntity().getContent();
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        getEntity().consumeContent();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        getEntity().writeTo(new FilterOutputStream(outstream) {
            // The counter belongs to one writeTo call, so a repeated send counts again from 0.
            private long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The chunk is passed straight to the target. Without this override,
                // FilterOutputStream would write the array one byte at a time through write(int).
                out.write(b, off, len);
                transferred += len;
                // The listener gets the running total, not the chunk size. For example, chunks of
                // 4096 and 100 bytes report 4096 and then 4196. It is called on the writing
                // thread.
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.transferred(++transferred);
            }
        });
    }
}

/*
 * Counts the bytes read from a wrapped stream against a budget and refuses further reads once the
 * budget reaches zero. Each read or skip first asks allowed() how much it may take, which can
 * shrink the request. It then calls the wrapped stream and passes the amount actually returned to
 * consumed(). unlimit() sets the budget to Long.MAX_VALUE, which consumed() never decrements.
 */
package org.renrovo.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the connection's input stream with a per-connection byte budget. Every
 * byte that is read before logging in counts against the budget; once the
 * budget is exhausted any read fails with an {@link IOException}.
 * <p>
 * The budget is removed ({@link #unlimit()}) when the connection has logged in.
 */
public class LimitedInputStream extends FilterInputStream  {

    /**
     * Bytes still allowed; Long.MAX_VALUE marks an unlimited stream and is left unchanged by
     * consumed().
     */
    private long remaining;

    /**
     * @param in    the original input stream
     * @param limit the maximum number of bytes that a not logged in connection
     *              is allowed to read
     */
    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        remaining = limit;
    }

    /**
     * Removes the byte budget.
     */
    public synchronized void unlimit() {
        this.remaining = Long.MAX_VALUE;
    }

    /**
     * Determines how many bytes may be read. When the budget is already
     * exhausted an exception is thrown instead of returning 0.
     *
     * @param requested the number of bytes that one wants to read
     * @return the number of bytes that may be read
     * @throws IOException if the budget is exhausted
     */
    private synchronized int allowed(int requested) throws IOException {
        if (remaining <= 0)
            throw new IOException("The amount of data a connection can send before logging in has been exceeded");

        // The request is capped at the budget: with 10 bytes left, a request for 4096 becomes 10,
        // and the next call finds 0 and throws. The cast cannot overflow because the result never
        // exceeds requested.
        return (int) Math.min(requested, remaining);
    }

    /**
     * Deducts the consumed bytes from the budget.
     *
     * @param count the number of bytes that have been read
     */
    private synchronized void consumed(int count) {
        // A count of -1 (end of stream) or 0 deducts nothing.
        if (count > 0 && remaining != Long.MAX_VALUE)
            remaining -= count;
    }

    @Override
    public int read() throws IOException {
        // Only checks that at least one byte remains; the capped value is not needed for a single
        // byte.
        allowed(1);

        int b = super.read();
        // The end-of-stream marker -1 costs nothing.
        consumed(b >= 0 ? 1 : 0);

        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        len = allowed(len);

        int count = super.read(b, off, len);
        consumed(count);

        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        // allowed() takes an int, so n is first narrowed to at most Integer.MAX_VALUE; the amount
        // actually skipped is then charged like a read.
        n = Math.min(n, allowed((int) Math.min(n, Integer.MAX_VALUE)));
        n = super.skip(n);
        consumed((int) Math.min(n, Integer.MAX_VALUE)); 
        return n;
    }

    @Override
    public boolean markSupported() {
        // Mark and reset are reported as unsupported, whatever the wrapped stream offers.
        return false;
    }
}

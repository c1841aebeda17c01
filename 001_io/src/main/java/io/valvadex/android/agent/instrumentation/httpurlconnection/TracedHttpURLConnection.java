/*
 * Decorates an app's HttpURLConnection so that one ConnectionSpan records the request. Calls that
 * send the request go through ConnectionSpan.request, and calls that read the status or body go
 * through response. Header and error-stream getters, which cannot throw IOException, go through
 * responseQuietly. The first of any of these starts the span and adds trace headers. Configuration
 * getters and setters pass straight to the delegate and never touch the span.
 */
package io.valvadex.android.agent.instrumentation.httpurlconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection that forwards every call to the app's connection and records the request
 * in a {@link ConnectionSpan}.
 */
class TracedHttpURLConnection extends HttpURLConnection {

    private final HttpURLConnection delegate;
    private final ConnectionSpan span;

    TracedHttpURLConnection(HttpURLConnection delegate, ConnectionSpan span) {
        // The superclass gets the URL only because its constructor needs one; the overrides here
        // read their state from the delegate, not from these inherited fields.
        super(delegate.getURL());
        this.delegate = delegate;
        this.span = span;
    }

    @Override
    public void connect() throws IOException {
        span.request(() -> {
            delegate.connect();
            return null;
        });
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Counts as a request step: the span starts before the body is written, while headers can
        // still be added, but the span does not end here.
        return span.request(delegate::getOutputStream);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A 404 makes the delegate throw here. ConnectionSpan still reads the 404 and ends the
        // span as an error, and the same exception reaches the app.
        return span.response(delegate::getInputStream);
    }

    @Override
    public int getResponseCode() throws IOException {
        // The span ends after the first of these three succeeds; later calls only forward, since
        // the span is already ended.
        return span.response(delegate::getResponseCode);
    }

    @Override
    public String getResponseMessage() throws IOException {
        return span.response(delegate::getResponseMessage);
    }

    @Override
    public InputStream getErrorStream() {
        // If reading the status fails, the failure ends the span and the delegate's value is still
        // returned.
        return span.responseQuietly(delegate::getErrorStream);
    }

    @Override
    public String getHeaderField(String name) {
        // URLConnection builds getHeaderFieldInt and getHeaderFieldDate on this method, so those
        // calls are traced too.
        return span.responseQuietly(() -> delegate.getHeaderField(name));
    }

    @Override
    public String getHeaderField(int n) {
        return span.responseQuietly(() -> delegate.getHeaderField(n));
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return span.responseQuietly(() -> delegate.getHeaderFieldKey(n));
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return span.responseQuietly(delegate::getHeaderFields);
    }

    @Override
    public int getContentLength() {
        return span.responseQuietly(delegate::getContentLength);
    }

    @Override
    public String getContentType() {
        return span.responseQuietly(delegate::getContentType);
    }

    @Override
    public String getContentEncoding() {
        return span.responseQuietly(delegate::getContentEncoding);
    }

    @Override
    public void disconnect() {
        // The delegate closes first. The span then ends without a status only if no response or
        // failure has ended it already, and not at all if nothing started it.
        delegate.disconnect();
        span.disconnected();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Must come before the first traced call, because ConnectionSpan reads the method from the
        // delegate once, for the span name and attributes.
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Properties set before the first traced call sit beside the trace headers ConnectionSpan
        // adds at that call.
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        delegate.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}

package au.lorronia;

import java.io.InputStream;

/**
 * Turns a response body into the request's data.
 */
public interface EMIInputStreamReader<T> {

    T _Read(InputStream input, int length, String mime) throws Exception;
}

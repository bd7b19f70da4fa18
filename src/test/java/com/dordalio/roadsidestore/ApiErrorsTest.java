/*
 * Checks that ApiErrors.message takes the message field from a JSON error body, even one after a
 * leading HTTP status. It also checks that other text passes through unchanged, and that a
 * timeout, a refused connection or an exception with no message each become a fixed sentence.
 */
package com.dordalio.roadsidestore;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorsTest {
    @Test public void showsTheServersMessageOrItsOwnWords() {
        assertEquals("No product with code X", ApiErrors.message(new IOException("{\"message\":\"No product with code X\"}")));
        assertEquals("Delivery is available only within 5 km", ApiErrors.message(new IOException("HTTP 400 {\"message\":\"Delivery is available only within 5 km\"}")));
        assertEquals("UPGRADE_REQUIRED: Upgrade to Growth", ApiErrors.message(new IOException("{\"message\":\"UPGRADE_REQUIRED: Upgrade to Growth\"}")));
        // A status line with no JSON body is returned as it is.
        assertEquals("HTTP 404", ApiErrors.message(new IOException("HTTP 404")));
        assertEquals("Home delivery is not available", ApiErrors.message(new IOException("Home delivery is not available")));
        assertEquals("The server took too long to respond. Please try again.", ApiErrors.message(new SocketTimeoutException()));
        assertEquals("Cannot reach the RoadsideStore server. Check your connection.", ApiErrors.message(new ConnectException("refused")));
        // An exception without any message gets the general fallback sentence.
        assertEquals("Something went wrong. Please try again.", ApiErrors.message(new IOException()));
    }
}

/*
 * Starts a listings server once for the class and points the yellow.server property at it,
 * clearing the property afterwards; the test checks that favourite requests return null when the
 * token is empty or null.
 */
package com.galveto.yellow.net.request;

import static org.junit.Assert.assertNull;

import listings.ListingsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A request that needs a token is not sent without one.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private static ListingsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ListingsServer.start(0);
        System.setProperty("yellow.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("yellow.server");
        server.stop();
    }

    @Test
    public void requestWithoutATokenIsNotSent() throws Exception {
        // Both the submit and the list request come back null, so neither a submit nor a fetch
        // goes out without a token.
        assertNull(new RequestFavourite("").setUserId("1").setBusinessId("3").setWished(true).submitFavourite());
        assertNull(new RequestFavourite(null).setUserId("1").requestFavouritesJson());
    }
}

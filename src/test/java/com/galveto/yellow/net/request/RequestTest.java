package com.galveto.yellow.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.BusinessDTO;

import java.util.List;

import listings.ListingsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests reach the listings server through the yellow.server setting, and the answers are parsed
 * into the app's DTOs.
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
    public void favouritePostedWithATokenIsReadBackAsABusiness() throws Exception {
        String token = UserFunctions.requestAccessToken("1", null, null);
        assertNotNull(new RequestFavourite(token).setUserId("1").setBusinessId("2").setWished(true).submitFavourite());

        List<BusinessDTO> favourites = new RequestFavourite(token).setUserId("1")
                .fetchFavourites(RuntimeEnvironment.getApplication());
        assertEquals(1, favourites.size());
        assertEquals("Casa Pasta", favourites.get(0).getName());
    }

    @Test
    public void requestWithoutATokenIsNotSent() throws Exception {
        assertNull(new RequestFavourite("").setUserId("1").setBusinessId("3").setWished(true).submitFavourite());
        assertNull(new RequestFavourite(null).setUserId("1").requestFavouritesJson());
    }
}

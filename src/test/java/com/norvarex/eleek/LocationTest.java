/*
 * Robolectric test for the location screen: once the server answers, it shows the device's
 * coordinates and address and loads the map page for the registered device.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The car's position and map. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	@Test
	public void locationShowsPositionAndMap() {
		registeredOnThisPhone("zhangsan", "123456", "860001000000001");
		HomePageActivity home = login("zhangsan", "123456");
		LocationActivity map = open(home, R.id.buttonMessage, LocationActivity.class);
		// The address shows "--" until the server answers, so the test waits for any other text.
		waitFor(() -> !"--".equals(text(map, R.id.textViewAddress)));
		assertEquals("121.2345", text(map, R.id.textViewLongitude));
		assertEquals("31.2876", text(map, R.id.textViewLatitude));
		assertEquals("示例市新区科技路88号", text(map, R.id.textViewAddress));
		// The map URL carries the registered device number as `deviceN`.
		assertEquals("http://127.0.0.1:81/GPS.aspx?deviceN=860001000000001",
				shadowOf((WebView) map.findViewById(R.id.webViewMap)).getLastLoadedUrl());
	}
}

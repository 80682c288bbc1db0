/*
 * Clicks one product detail and the order button of the shop screen, then checks the intent each
 * one starts: a view intent for the page, and a mail intent with the shop address and subject from
 * resources.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EshopTest {

	@Test
	public void detailOpensItsPageAndOrderWritesMail() {
		eshop shop = Robolectric.buildActivity(eshop.class).setup().get();

		shop.findViewById(R.id.dett_anelli).performClick();
		Intent page = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The expected address is written out, so it must match the eshop_url_anelli resource.
		assertEquals("https://shop.example/anelli", page.getDataString());

		shop.findViewById(R.id.button_ordine).performClick();
		Intent mail = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + shop.getString(R.string.eshop_email), mail.getDataString());
		assertEquals(shop.getString(R.string.eshop_oggetto_email), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}

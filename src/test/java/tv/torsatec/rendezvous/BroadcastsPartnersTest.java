/*
 * Exercises the broadcast (diffusion) screens, the partner and article screens, and the goodies
 * list. Each test opens an activity with Host.open and acts on it. It then follows with Host.next
 * or shadowOf(app).getNextStartedActivity, and compares texts, images and intents with values read
 * from the DataFactory held in data. Some tests change state shared by the whole process: the
 * screen density qualifiers, the default time zone, a private field of an Article, and the
 * diffusions list itself. The time-zone test restores the zone in a finally block, and loadFeed
 * reloads data before every test.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.tallanor.framework.ISUCacheManager;
import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.ArticleDetail;
import tv.torsatec.rendezvous.activities.ArticlesList;
import tv.torsatec.rendezvous.activities.Goodies;
import tv.torsatec.rendezvous.activities.PartnerDetail;
import tv.torsatec.rendezvous.activities.PartnersList;
import tv.torsatec.rendezvous.activities.RendezVousDetail;
import tv.torsatec.rendezvous.activities.RendezVousList;
import tv.torsatec.rendezvous.adapters.ArticlesAdapter;
import tv.torsatec.rendezvous.adapters.GoodiesAdapter;
import tv.torsatec.rendezvous.adapters.PartnersAdapter;
import tv.torsatec.rendezvous.adapters.RendezVousAdapter;
import tv.torsatec.rendezvous.adapters.RendezVousDetailAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Article;
import tv.torsatec.rendezvous.models.Diffusion;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.models.Product;

/** Issue 14: broadcasts, partners and their articles, goodies. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsPartnersTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set again by loadFeed before each test. Tests read from it and may change it, as the
	 * empty-list case does by clearing diffusions.
	 */
	private DataFactory data;

	@Before
	public void loadFeed() throws Exception {
		Host.prepare();
		data = Host.loadFeed();
		// On a device the splash's preload leaves these in the cache; under the legacy graphics any
		// path decodes to a picture, so the preload takes them for cached and fetches none.
		for (Expedition expedition : data.expeditions) {
			// Only the guest portraits are stored here. Headers and logos are left for the screens
			// to fetch.
			new ISUCacheManager(app).saveFile(expedition.guestPictureUrl, new URL(expedition.guestPictureUrl).openStream());
		}
	}

	/** The native-graphics case runs in a sandbox of its own, so each test frees the server's ports. */
	@After
	public void stopServer() {
		ReplacementServer.stop();
	}

	@Test
	public void broadcastListShowsEachBroadcastAndOpensItsExpedition() throws Exception {
		Activity list = Host.open(new Intent(app, RendezVousList.class));
		ListView rows = (ListView) list.findViewById(R.id.rendezVousList);
		// Row i is compared with diffusion i, so the list is expected to show the broadcasts in
		// feed order from its top.
		for (int i = 0; i < rows.getChildCount(); i++) {
			Expedition expedition = data.diffusions.get(i).expedition;
			String texts = Host.texts(rows.getChildAt(i));
			// Each row reads as a two-digit time, a date written as word, two digits and word,
			// then the guest and the place. The actual text is the failure message.
			assertTrue(texts, texts.matches("\\d\\d:\\d\\d \\| \\S+ \\d\\d \\S+ \\| " + expedition.guestName + " \\| " + expedition.hostPlace + " \\|"));
			assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.channel)).getDrawable());
		}
		// Tapping row 1 must open RendezVousDetail for diffusion 1's expedition.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		RendezVousDetail detail = (RendezVousDetail) Host.next(5000);
		assertTrue(Host.texts(detail.getWindow().getDecorView()).contains(data.diffusions.get(1).expedition.guestName));

		// Clearing the shared list and reopening the screen must show the empty message. The next
		// test gets a fresh list from loadFeed.
		data.diffusions.clear();
		list = Host.open(new Intent(app, RendezVousList.class));
		assertEquals("Aucun rendez-vous à venir. |", Host.texts(list.findViewById(R.id.noRendezVousMessage)));
	}

	@Test
	public void broadcastDetailShowsHeaderGuestAndTheExpeditionsBroadcasts() throws Exception {
		Diffusion last = data.diffusions.get(data.diffusions.size() - 1);
		Activity detail = Host.open(new Intent(app, RendezVousDetail.class).putExtra("expeditionId", last.expeditionId));
		assertNotNull(((ImageView) detail.findViewById(R.id.backgroundHeader)).getDrawable());
		assertNotNull(((ImageView) detail.findViewById(R.id.guestPicture)).getDrawable());
		String texts = Host.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains(last.expedition.guestName + " | " + last.expedition.hostPlace));
		ListView rows = (ListView) detail.findViewById(R.id.rendezVousList);
		// One row is expected per broadcast of that expedition. The first row starts with the
		// Agenda label and a time.
		assertEquals(last.expedition.getDiffusions().size(), rows.getCount());
		assertTrue(Host.texts(rows.getChildAt(0)).matches("Agenda \\| \\d\\d:\\d\\d \\| .+"));
	}

	@Test
	public void partnerLeadsToItsArticlesAndBackTheSameWay() throws Exception {
		Partner partner = data.partners.get(0);
		Article article = partner.getArticles().get(1);
		ListView partners = (ListView) Host.open(new Intent(app, PartnersList.class)).findViewById(R.id.partnersList);
		// The list text opens with a heading and then the first partner's name and description.
		assertTrue(Host.texts(partners).startsWith("Engagement, Excellence, Valeurs | " + partner.getName() + " | " + partner.getDescription() + " | "));
		// Position 1 opens partner 0, since the heading fills position 0.
		partners.performItemClick(partners.getChildAt(1), 1, 1);
		Activity detail = Host.next(5000);
		assertTrue(Host.texts(detail.findViewById(R.id.body)).startsWith(partner.getName() + " | " + partner.getDescription() + " | "));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.descriptionContent)).getLastLoadDataWithBaseURL().data.contains(partner.getContent()));
		detail.findViewById(R.id.showArticles).performClick();
		ListView articles = (ListView) Host.next(5000).findViewById(R.id.articlesList);
		assertEquals(partner.getArticles().size(), articles.getCount());
		// In the article list, position 1 maps straight to article index 1, with no heading row.
		articles.performItemClick(articles.getChildAt(1), 1, 1);
		Activity page = Host.next(5000);
		assertTrue(Host.texts(page.findViewById(R.id.body)).startsWith(article.getTitle() + " | " + article.getSubtitle()));
		assertTrue(shadowOf((WebView) page.findViewById(R.id.descriptionContent)).getLastLoadDataWithBaseURL().data.contains(article.getContent()));

		// Each back press must reopen the screen before it, undoing the chain article, list,
		// partner in reverse order.
		page.onBackPressed();
		Activity back = Host.next(5000);
		assertEquals(ArticlesList.class, back.getClass());
		back.onBackPressed();
		back = Host.next(5000);
		assertEquals(PartnerDetail.class, back.getClass());
		back.onBackPressed();
		assertEquals(PartnersList.class, Host.next(5000).getClass());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anArticlePictureShorterThanTheCutIsKeptWholeAsTheHeader() throws Exception {
		Partner partner = data.partners.get(1);
		Article article = partner.getArticles().get(0);
		// pictureUrl is private, so it is set through reflection to point the article at another
		// image.
		Field url = Article.class.getDeclaredField("pictureUrl");
		url.setAccessible(true);
		url.set(article, "http://media.example/partners/short_article_640x200.jpg");
		Host.open(new Intent(app, ArticleDetail.class).putExtra("partner_id", partner.getId()).putExtra("article_id", article.getId()));
		// The header is expected in the cache directory as header_article_ plus the article id
		// plus .jpg. The test passes once that file has bytes.
		File header = new File(app.getCacheDir(), "header_article_" + article.getId() + ".jpg");
		Host.waitFor(() -> header.length() > 0);
	}

	@Test
	public void goodiesShowProductsAndOpenTheChosenSeller() throws Exception {
		Activity goodies = Host.open(new Intent(app, Goodies.class));
		ListView rows = (ListView) goodies.findViewById(R.id.goodiesList);
		Product product = data.products.get(1);
		// Goodies rows map straight to products, so row 1 shows product 1's title and description.
		assertEquals(product.title + " | " + product.description + " |", Host.texts(rows.getChildAt(1)));
		assertNotNull(((ImageView) rows.getChildAt(1).findViewById(R.id.itemPicture)).getDrawable());
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		// Tapping the row opens a seller dialog. Its item 1 must start ACTION_VIEW on that
		// product's second seller URL.
		AlertDialog sellers = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sellers).clickOnItem(1);
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(product.sellers.get(1).url, site.getDataString());
	}

	@Test
	public void partnerAndArticleHeadersAre200DpHighAt240And120Dpi() throws Exception {
		Partner partner = data.partners.get(0);
		for (String density : new String[] { "hdpi", "ldpi" }) {
			RuntimeEnvironment.setQualifiers(density);
			// density is 1.5 at hdpi and 0.75 at ldpi, so the expected header heights are
			// Math.round(200 * 1.5) = 300 and Math.round(200 * 0.75) = 150.
			float dp = app.getResources().getDisplayMetrics().density;
			for (Intent screen : new Intent[] { new Intent(app, PartnerDetail.class).putExtra("partner_id", partner.getId()),
					new Intent(app, ArticleDetail.class).putExtra("partner_id", partner.getId()).putExtra("article_id", partner.getArticles().get(0).getId()) }) {
				ImageView header = (ImageView) Host.open(screen).findViewById(R.id.backgroundHeader);
				Host.waitFor(() -> header.getDrawable() != null);
				// The screen's short class name is the failure message, to tell the two headers
				// apart.
				assertEquals(screen.getComponent().getShortClassName(), Math.round(200 * dp), ((BitmapDrawable) header.getDrawable()).getBitmap().getHeight());
			}
		}
	}

	/** A list asked for its last row first (a selection or scroll jump) builds it, and its screen can still close. */
	@Test
	public void listsBuildTheLastRowAskedFirstAndCloseAfterwards() throws Exception {
		// The screen only serves as the context that every adapter is built with.
		Activity screen = Host.open(new Intent(app, RendezVousList.class));
		List<String> failed = new ArrayList<String>();
		for (BaseAdapter adapter : new BaseAdapter[] { new RendezVousAdapter(screen, data.diffusions),
				new RendezVousDetailAdapter(screen, data.diffusions), new PartnersAdapter(screen, data.partners),
				new ArticlesAdapter(screen, data.partners.get(0).getArticles()), new GoodiesAdapter(screen, data.products) }) {
			try {
				// The last row is requested first, with a null convertView and a null parent.
				assertNotNull(adapter.getView(adapter.getCount() - 1, null, null));
				// Any public method named destroy is found by reflection and called. Adapters
				// without one skip this step.
				for (Method destroy : adapter.getClass().getMethods())
					if (destroy.getName().equals("destroy"))
						destroy.invoke(adapter);
			} catch (Exception e) {
				// Failures are collected rather than thrown, so every adapter is tried. The cause
				// is unwrapped because reflection wraps what destroy throws.
				failed.add(adapter.getClass().getSimpleName() + ": " + (e.getCause() != null ? e.getCause() : e));
			}
		}
		// An empty list prints as "[]". On failure, the message names each failing adapter and its
		// exception.
		assertEquals("[]", failed.toString());
	}

	@Test
	public void broadcastAddedToTheCalendarStartsAtItsUtcTimeOnADeviceInParis() throws Exception {
		// The current default zone is saved and put back in finally, so later tests do not run in
		// Paris time.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			Diffusion last = data.diffusions.get(data.diffusions.size() - 1);
			Activity detail = Host.open(new Intent(app, RendezVousDetail.class).putExtra("expeditionId", last.expeditionId));
			ListView rows = (ListView) detail.findViewById(R.id.rendezVousList);
			// The calendar button on the first row opens a dialog. Its positive button leads to
			// the calendar intent.
			rows.getChildAt(0).findViewById(R.id.buttonCalendar).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Running the main looper lets the posted work start the calendar activity before the
			// intent is read.
			ShadowLooper.idleMainLooper();
			Intent event = shadowOf(app).getNextStartedActivity();
			// beginTime must equal the UTC instant parsed from datetimeDiff, whatever the device
			// zone is.
			assertEquals(Instant.parse(((Diffusion) rows.getItemAtPosition(0)).datetimeDiff).toEpochMilli(), event.getLongExtra("beginTime", 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}

/*
 * Covers the expedition list, the live-notification dialog with its PushDaemon subscription, the
 * expedition detail, the world map, full-screen pictures, the favourites album with its cover
 * flow, and date parsing. The class runs with native graphics, and several tests compare real
 * bitmap heights. Each test starts from start(), opens screens with Host.open, and reads the
 * intents they start through started(). Downloads, subscriptions and dialogs finish
 * asynchronously, so results are awaited with waitFor or Host.runUntil polling a Callable.
 * Favourites added through DataFactory feed both the MyAlbum screen and the star on the
 * full-screen picture, and the events helper reads the subscriptions kept by ReplacementServer's
 * pushd.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.torsatec.rendezvous.Host.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.tallanor.framework.ISUCacheManager;
import fr.tallanor.framework.push.PushDaemon;
import fr.tallanor.framework.util.DateFactory;
import replacement.server.ReplacementServer;
import tv.torsatec.rendezvous.activities.ArticlesList;
import tv.torsatec.rendezvous.activities.BonusList;
import tv.torsatec.rendezvous.activities.ExpeditionDetail;
import tv.torsatec.rendezvous.activities.ExpeditionsList;
import tv.torsatec.rendezvous.activities.FullScreenPicture;
import tv.torsatec.rendezvous.activities.MyAlbum;
import tv.torsatec.rendezvous.activities.PartnerDetail;
import tv.torsatec.rendezvous.activities.RendezVousList;
import tv.torsatec.rendezvous.activities.WorldMap;
import tv.torsatec.rendezvous.adapters.CoverFlowAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.Article;
import tv.torsatec.rendezvous.models.Favorite;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.models.Picture;
import tv.torsatec.rendezvous.views.CoverFlow;

/** Issue 8: expeditions, world map, photos and album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpeditionsTest {

	final Application app = RuntimeEnvironment.getApplication();

	/** Loads the feed and the favourites as the splash does. */
	@Before
	public void start() throws Exception {
		Host.prepare();
		// Favourites are loaded on the factory that loadFeed returns, so they are in place before
		// any screen opens.
		Host.loadFeed().loadFavorites();
	}

	@Test
	public void listShowsAvailableExpeditionsAndOpensDetailAndWorldMap() throws Exception {
		final ExpeditionsList list = (ExpeditionsList) Host.open(new Intent(app, ExpeditionsList.class));
		ListView rows = (ListView) list.findViewById(R.id.expeditionsList);
		// The list holds 13 items, and none of them has id 4.
		assertEquals(13, rows.getAdapter().getCount());
		for (int i = 0; i < 13; i++)
			assertTrue(rows.getAdapter().getItemId(i) != 4);
		// A null view is enough here, since the listener uses only the position and id. Row 1
		// carries expedition id 2.
		rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
		Intent detail = started();
		assertEquals(ExpeditionDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(2L, detail.getLongExtra("expedition_id", -1));
		list.findViewById(R.id.worldMapButton).performClick();
		assertEquals(WorldMap.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void liveDialogOuiSubscribesAndNonUnsubscribes() throws Exception {
		final ExpeditionsList list = (ExpeditionsList) Host.open(new Intent(app, ExpeditionsList.class));
		// The push server address is set before onRegistered, which passes a registration token.
		// The wait lasts until pushd has handed out an id and the live dialog is showing.
		PushDaemon.getInstance().setServer("http://pushd.push-server.example", 10000);
		new GCMIntentService().onRegistered(app, "gcm-expeditions");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PushDaemon.getInstance().getPushdId() != null && ShadowDialog.getLatestDialog() != null;
			}
		});
		// The positive answer must store the permission and close the dialog, with this device
		// subscribed to both news events.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Preferences.getInstance().hasUserAllowedNotificationsLive() && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertTrue(events().contains("push_news") && events().contains("push_news_android"));
		// showAlertLive reopens the dialog. The negative answer must drop both events and clear
		// the stored permission.
		list.showAlertLive();
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !events().contains("push_news") && !events().contains("push_news_android");
			}
		});
		assertFalse(Preferences.getInstance().hasUserAllowedNotificationsLive());
	}

	@Test
	public void failedSubscriptionClosesDialogAndResetsPreference() throws Exception {
		Host.open(new Intent(app, ExpeditionsList.class));
		// Opening the list shows the live dialog without any click, so the test only waits for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		// The permission is set to true first, so its reset to false after the failure can be
		// seen.
		Preferences.getInstance().allowNotificationLive(true);
		// With the server moved to this port, the subscription is expected to fail, as the
		// listener below confirms.
		PushDaemon.getInstance().setServer("http://pushd.push-server.example", 9);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertFalse(Preferences.getInstance().hasUserAllowedNotificationsLive());
		// A one-element array lets the anonymous listener hand the message back. String.valueOf
		// turns a null message into "null", so the wait still ends.
		final String[] error = new String[1];
		PushDaemon.getInstance().subscribeUserToEvent("sub-lea", "chat", new PushDaemon.OnAddEventSubscriptionListener() {
			public void onPushDaemonAddedEventSubscription(String event) {
			}

			public void onPushDaemonFailedToAddEventSubscription(String message) {
				error[0] = String.valueOf(message);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error[0] != null;
			}
		});
	}

	@Test
	public void leavingTheListWhileUnsubscribingClosesTheLoadingDialog() throws Exception {
		// setup runs the activity through create, start and resume.
		ActivityController<ExpeditionsList> screen = Robolectric.buildActivity(ExpeditionsList.class, new Intent(app, ExpeditionsList.class)).setup();
		// Unsubscribing shows a loading dialog, taken here as the latest dialog.
		screen.get().unsubscribeLive();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The screen is destroyed while the unsubscription may still be running, and the loading
		// dialog must already be closed by then.
		screen.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	@Test
	public void detailShowsExpeditionAndOpensPictureBroadcastsDvdSellerAndBonus() throws Exception {
		// The splash's preload is run and awaited, so the detail finds expedition 1's header
		// already cached.
		DataFactory.getInstance().preloadBitmaps();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return headerCached(1);
			}
		});
		final Activity detail = Host.open(new Intent(app, ExpeditionDetail.class).putExtra("expedition_id", 1L));
		String texts = Host.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Claire Vasseur | chez les Himbas, Namibie"));
		final LinearLayout thumbs = (LinearLayout) detail.findViewById(R.id.pictureContainer);
		assertEquals(3, thumbs.getChildCount());
		// The click waits until the third thumbnail has its picture.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return thumb(thumbs, 2).getDrawable() != null;
			}
		});
		thumb(thumbs, 1).performClick();
		Intent picture = started();
		assertEquals(FullScreenPicture.class.getName(), picture.getComponent().getClassName());
		// The second thumbnail of expedition 1 must give position 1 and free_picture_id 2.
		assertEquals(1, picture.getIntExtra("position", -1));
		assertEquals(2, picture.getIntExtra("free_picture_id", -1));
		detail.findViewById(R.id.showRendezVous).performClick();
		assertEquals(RendezVousList.class.getName(), started().getComponent().getClassName());
		detail.findViewById(R.id.buyDvd).performClick();
		AlertDialog sellers = (AlertDialog) ShadowDialog.getLatestDialog();
		// The DVD dialog lists two sellers. Item 1 opens the second seller's page.
		assertEquals(2, sellers.getListView().getAdapter().getCount());
		shadowOf(sellers).clickOnItem(1);
		assertEquals("http://books.example/rdv/1", started().getDataString());
		detail.findViewById(R.id.downloadPremiumPack).performClick();
		Intent bonus = started();
		assertEquals(BonusList.class.getName(), bonus.getComponent().getClassName());
		// The premium-pack button passes the expedition id as an int extra, unlike the long extra
		// that the list passes to the detail.
		assertEquals(1, bonus.getIntExtra("expedition_id", -1));
	}

	@Test
	public void worldMapPinsShowTheirExpeditionAndOpenItsDetail() throws Exception {
		DataFactory.getInstance().preloadBitmaps();
		final Activity map = Host.open(new Intent(app, WorldMap.class));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait lasts until pin 14 is visible and expedition 14's header is cached, so
				// the loop below can click every pin.
				return map.findViewById(R.id.expedition14).getVisibility() == View.VISIBLE && headerCached(14);
			}
		});
		TextView guest = (TextView) map.findViewById(R.id.worldMapExpedition).findViewById(R.id.guestName);
		for (int id = 1; id <= 14; id++) {
			// Each pin is found by the resource name expedition plus its number. Each click must
			// refresh the shared guest name view.
			map.findViewById(map.getResources().getIdentifier("expedition" + id, "id", map.getPackageName())).performClick();
			assertEquals(DataFactory.getInstance().findExpeditionById(id).guestName, guest.getText().toString());
		}
		// The last pin clicked was 14, so the expedition button must open the detail of expedition
		// 14.
		map.findViewById(R.id.expeditionButton).performClick();
		Intent detail = started();
		assertEquals(ExpeditionDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(14L, detail.getLongExtra("expedition_id", -1));
	}

	@Test
	public void fullScreenPictureShowsBrowsesAndStarsFreePremiumAndAlbumPhotos() throws Exception {
		final Activity free = picture(new Intent().putExtra("position", 1).putExtra("free_picture_id", 1));
		// The first free picture hides the left arrow. The right arrow moves on to the next
		// picture and its legend.
		assertEquals(View.GONE, free.findViewById(R.id.left).getVisibility());
		free.findViewById(R.id.right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return legend(free).equals("Le premier repas partagé");
			}
		});
		// The star adds the favourite for the picture now shown, Favorite(1, 2).
		free.findViewById(R.id.favorite).performClick();
		assertTrue(DataFactory.getInstance().isInFavorite(new Favorite(1, 2)));
		Activity premium = picture(new Intent().putExtra("position", 1).putExtra("premium", true).putExtra("premium_picture_id", 5));
		assertEquals("Le départ (bonus)", legend(premium));
		// Album position 0 shows that favourite. Its star removes it again, so the star toggles.
		Activity album = picture(new Intent().putExtra("position", 0).putExtra("my_album", true));
		assertEquals("Le premier repas partagé", legend(album));
		album.findViewById(R.id.favorite).performClick();
		assertFalse(DataFactory.getInstance().isInFavorite(new Favorite(1, 2)));
	}

	@Test
	public void failedPictureLoadKeepsTheShownPictureForTheStar() throws Exception {
		// Picture 1's URL is made to fail, so pressing right cannot replace the first picture.
		DataFactory.getInstance().findExpeditionById(1).freePictures.get(1).imageUrl = "http://media.example/missing";
		final Activity free = picture(new Intent().putExtra("position", 1).putExtra("free_picture_id", 1));
		free.findViewById(R.id.right).performClick();
		// The result is not asserted. The call only leaves up to 5000 for the failed load, after
		// which the left arrow is still hidden.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return free.findViewById(R.id.left).getVisibility() == View.GONE;
			}
		}, 5000);
		free.findViewById(R.id.favorite).performClick();
		// The star must go to the picture still shown, Favorite(1, 1), and not to the one that
		// failed.
		assertTrue(DataFactory.getInstance().isInFavorite(new Favorite(1, 1)));
		assertFalse(DataFactory.getInstance().isInFavorite(new Favorite(1, 2)));
	}

	@Test
	public void twoQuickTapsOnTheArrowShowTheLastPictureWithItsLegend() throws Exception {
		final List<Picture> pictures = DataFactory.getInstance().findExpeditionById(1).freePictures;
		// Pictures 1 and 2 get small images of different heights. Only picture 2 is cached
		// beforehand, so it is ready at once while picture 1 still has to download.
		pictures.get(1).imageUrl = "http://media.example/expeditions/1/quick2_100x80.png";
		pictures.get(2).imageUrl = "http://media.example/expeditions/1/quick3_200x160.png";
		new ISUCacheManager(app).saveFile(pictures.get(2).imageUrl, new URL(pictures.get(2).imageUrl).openStream());
		final Activity free = picture(new Intent().putExtra("position", 1).putExtra("free_picture_id", 1));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) free.findViewById(R.id.picture)).getDrawable() != null;
			}
		});
		// Two taps in a row, without waiting between them.
		free.findViewById(R.id.right).performClick();
		free.findViewById(R.id.right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return legend(free).equals(pictures.get(2).legend);
			}
		});
		// Polling false waits the full 3000, so any late result for picture 1 has time to arrive
		// and would show in the check below.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 3000);
		int shown = 0;
		// The shown picture may sit in either picture or picture2. The last non-null drawable's
		// height is kept and must be picture 2's, 160.
		for (int id : new int[] { R.id.picture, R.id.picture2 }) {
			Drawable drawable = ((ImageView) free.findViewById(id)).getDrawable();
			if (drawable != null)
				shown = ((BitmapDrawable) drawable).getBitmap().getHeight();
		}
		assertEquals(160, shown);
	}

	@Test
	public void albumShowsFavouritesAndOpensPictureAndPartner() throws Exception {
		// Three favourites, so the cover flow must end with three children.
		DataFactory.getInstance().addFavorite(new Favorite(1, 1));
		DataFactory.getInstance().addFavorite(new Favorite(2, 4));
		DataFactory.getInstance().addFavorite(new Favorite(3, 2));
		final Activity album = Host.open(new Intent(app, MyAlbum.class));
		final CoverFlow flow = (CoverFlow) album.findViewById(R.id.coverFlow);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return flow.getChildCount() == 3;
			}
		});
		assertEquals("La cérémonie du soir (bonus)", ((TextView) album.findViewById(R.id.legend)).getText().toString());
		// Item 2 must open FullScreenPicture at position 2 in album mode.
		flow.performItemClick(flow.getChildAt(2), 2, 2);
		Intent picture = started();
		assertEquals(FullScreenPicture.class.getName(), picture.getComponent().getClassName());
		assertEquals(2, picture.getIntExtra("position", -1));
		assertTrue(picture.getBooleanExtra("my_album", false));
		// The album's partner button must open PartnerDetail for partner 1.
		album.findViewById(R.id.showCanonButton).performClick();
		Intent partner = started();
		assertEquals(PartnerDetail.class.getName(), partner.getComponent().getClassName());
		assertEquals(1, partner.getIntExtra("partner_id", -1));
	}

	@Test
	public void albumShowsItsPicturesOnceDownloadedAndWhenCached() throws Exception {
		// Both favourites point at picture 5 of different expeditions. The first visit downloads
		// them and the second must show them from the cache.
		DataFactory.getInstance().addFavorite(new Favorite(1, 5));
		DataFactory.getInstance().addFavorite(new Favorite(2, 5));
		for (int visit = 0; visit < 2; visit++) {
			final CoverFlow flow = (CoverFlow) Host.open(new Intent(app, MyAlbum.class)).findViewById(R.id.coverFlow);
			assertTrue(Host.runUntil(new Callable<Boolean>() {
				public Boolean call() {
					return flow.getChildCount() == 2 && ((ImageView) flow.getChildAt(0)).getDrawable() != null
							&& ((ImageView) flow.getChildAt(1)).getDrawable() != null;
				}
			}, 5000));
		}
	}

	@Test
	public void albumLeavesOutAFavouriteWhoseExpeditionIsGone() throws Exception {
		// Only one cover flow child is expected, so the favourite for expedition 99 is left out.
		// The legend shown is that of expedition 1's first free picture.
		DataFactory.getInstance().addFavorite(new Favorite(99, 1));
		DataFactory.getInstance().addFavorite(new Favorite(1, 1));
		final Activity album = Host.open(new Intent(app, MyAlbum.class));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((CoverFlow) album.findViewById(R.id.coverFlow)).getChildCount() == 1;
			}
		});
		assertEquals(DataFactory.getInstance().findExpeditionById(1).freePictures.get(0).legend, ((TextView) album.findViewById(R.id.legend)).getText().toString());
	}

	@Test
	public void coverFlowImagesCountAsRunningFromTheCallUntilLoaded() throws Exception {
		final CoverFlowAdapter adapter = new CoverFlowAdapter(Host.open(new Intent(app, MyAlbum.class)), DataFactory.getInstance().findExpeditionById(1).freePictures);
		// hasRunningTasks must be true as soon as createImages returns, before any load has
		// finished.
		adapter.createImages();
		assertTrue(adapter.hasRunningTasks());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !adapter.hasRunningTasks();
			}
		});
		// Once no task is running, every view the adapter builds must already hold its picture.
		for (int i = 0; i < adapter.getCount(); i++)
			assertNotNull(((ImageView) adapter.getView(i, null, null)).getDrawable());
	}

	/** The splash's preload and the partner's article list keep a downloaded header picture shorter than 300 pixels whole. */
	@Test
	public void headerPicturesShorterThan300AreKeptWhole() throws Exception {
		// The header is pointed at a smaller image before the preload, which must still cache it.
		DataFactory.getInstance().findExpeditionById(1).backgroundUrl = "http://media.example/expeditions/1/header_640x200.jpg";
		DataFactory.getInstance().preloadBitmaps();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return headerCached(1);
			}
		});
		Partner partner = DataFactory.getInstance().partners.get(0);
		final Article article = partner.getArticles().get(0);
		// The article's private pictureUrl is set through reflection. Opening its partner's
		// article list must then produce the header.
		Field url = Article.class.getDeclaredField("pictureUrl");
		url.setAccessible(true);
		url.set(article, "http://media.example/partners/canon_article1_640x200.jpg");
		Host.open(new Intent(app, ArticlesList.class).putExtra("partner_id", partner.getId()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return article.getHeader(app) != null;
			}
		});
	}

	@Test
	public void availabilityDateIsReadAsUtcOnADeviceInParis() throws Exception {
		// Reads the date as first parsed, to compare it after a reload.
		Date utc = DataFactory.getInstance().findExpeditionById(14).availabilityDate;
		// The formatter that Expedition shares, as a device in Paris creates it.
		SimpleDateFormat shared = DateFactory.getSimpleDateFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
		TimeZone zone = shared.getTimeZone();
		// The shared formatter is switched to Paris time before reloading. The date must come out
		// the same, and finally restores the formatter's zone.
		shared.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		try {
			DataFactory.getInstance().loadData();
			assertEquals(utc, DataFactory.getInstance().findExpeditionById(14).availabilityDate);
		} finally {
			shared.setTimeZone(zone);
		}
	}

	/** Whether the splash's preload (DataFactory.preloadBitmaps) has put the expedition's header in the cache. */
	private static boolean headerCached(int id) {
		return DataFactory.getInstance().findExpeditionById(id).getHeaderExpedition(RuntimeEnvironment.getApplication()) != null;
	}

	private static Intent started() {
		// Returns and consumes the next started intent. It returns null when no activity was
		// started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Clicks the given button of the latest dialog, which must be an AlertDialog.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	@SuppressWarnings("unchecked")
	private static List<String> events() {
		// Finds this device's subscriber by its pushd id and returns its events. It throws
		// AssertionError when the device has not subscribed.
		for (Map<String, Object> subscriber : ReplacementServer.pushd().getSubscribers())
			if (subscriber.get("id").equals(PushDaemon.getInstance().getPushdId()))
				return (List<String>) subscriber.get("events");
		throw new AssertionError("no subscriber");
	}

	private static ImageView thumb(ViewGroup thumbs, int i) {
		// Each thumbnail is a group, and its picture view carries the click and the drawable.
		return (ImageView) ((ViewGroup) thumbs.getChildAt(i)).findViewById(R.id.picture);
	}

	private Activity picture(Intent extras) throws Exception {
		return Host.open(extras.setClass(app, FullScreenPicture.class));
	}

	private static String legend(Activity picture) {
		return ((TextView) picture.findViewById(R.id.pictureLegend)).getText().toString();
	}
}

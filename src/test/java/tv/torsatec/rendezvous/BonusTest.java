/*
 * Drives the bonus-pack screens under Robolectric. Each test loads the feed through Host, then
 * opens BonusList or ExpeditionDetail, taps rows or buttons, and checks either the lock popup or
 * the screens and intents that follow. Purchase state comes from BillingController: the tests read
 * it with isPurchased and set it with setPurchasedForTest. Which pack counts as free, locked or
 * bought is therefore picked at run time from DataFactory's expeditions, not from fixed ids. The
 * helpers tap, lastLocked and assertPopupNames are shared by the tests, and tap relies on
 * Host.next to hand back whatever activity the click started.
 */
package tv.torsatec.rendezvous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.tallanor.framework.ISUCacheManager;
import tv.torsatec.rendezvous.activities.BonusDetail;
import tv.torsatec.rendezvous.activities.BonusList;
import tv.torsatec.rendezvous.activities.ExpeditionDetail;
import tv.torsatec.rendezvous.activities.Focus;
import tv.torsatec.rendezvous.activities.FullScreenPicture;
import tv.torsatec.rendezvous.activities.RendezVousList;
import tv.torsatec.rendezvous.adapters.BonusAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Expedition;

/** Issue 9: the bonus packs behind the purchase check (the billing stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class BonusTest {

	/**
	 * The Robolectric application, used as the context for the cache manager and the billing
	 * checks, and as the target of shadowOf when reading started intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loadFeed() throws Exception {
		Host.prepare();
		DataFactory data = Host.loadFeed();
		// On a device the splash's preload leaves these in the cache; under the legacy graphics any
		// path decodes to a picture, so the preload takes them for cached and fetches none.
		for (Expedition expedition : data.expeditions) {
			// Both the guest portrait and the map of every expedition are stored, so screens
			// showing either find it already cached.
			for (String url : new String[] { expedition.guestPictureUrl, expedition.mapUrl }) {
				// Each URL is opened as a stream and its bytes are saved for that same URL, which
				// is the key the screens later look it up by.
				new ISUCacheManager(app).saveFile(url, new URL(url).openStream());
			}
		}
	}

	@Test
	public void lockedPackShowsLockAndItsPurchaseAnswersUnpaid() throws Exception {
		BonusList list = openList();
		ListView rows = (ListView) list.findViewById(R.id.bonusList);
		// Only the rows laid out on screen (getChildCount) are checked. Child i matches item i
		// because the list has just opened at its top.
		for (int i = 0; i < rows.getChildCount(); i++) {
			Expedition row = (Expedition) rows.getItemAtPosition(i);
			// A row counts as open when its pack is free or bought. Its overlay must then be
			// hidden, and visible in every other case.
			boolean open = row.freeBonus || BillingController.isPurchased(app, row.inAppProductId);
			assertEquals(open, rows.getChildAt(i).findViewById(R.id.layoutBonusOverlay).getVisibility() != View.VISIBLE);
		}
		Expedition locked = lastLocked();
		// Tapping a locked row starts no activity, so tap returns null and the popup for that pack
		// must appear instead.
		assertNull(tap(rows, locked));
		assertPopupNames(list, locked);
		// After the purchase button, the same pack must still behave as locked: no screen opens
		// and the same popup comes back.
		list.findViewById(R.id.purchaseItem).performClick();
		assertNull(tap(rows, locked));
		assertPopupNames(list, locked);
	}

	@Test
	public void packBoughtByTheTestOpensWithPhotosVideoDvdAndLinks() throws Exception {
		// Picks the first pack that is paid and already available. If there is none, bought stays
		// null and the next line throws.
		Expedition bought = null;
		for (Expedition expedition : DataFactory.getInstance().expeditions) {
			if (bought == null && !expedition.freeBonus && expedition.availabilityDate.before(new Date())) {
				bought = expedition;
			}
		}
		// The product is marked bought before the list opens, so the row's tap starts BonusDetail
		// rather than the popup.
		BillingController.setPurchasedForTest(bought.inAppProductId);
		BonusList list = openList();
		BonusDetail detail = (BonusDetail) tap((ListView) list.findViewById(R.id.bonusList), bought);
		assertTrue(Host.texts(detail.findViewById(R.id.body)).startsWith(bought.guestName + " | " + bought.hostPlace));
		ViewGroup thumbnails = (ViewGroup) detail.findViewById(R.id.pictureContainer);
		// One thumbnail is expected per premium picture.
		assertEquals(bought.premiumPictures.size(), thumbnails.getChildCount());

		// The second thumbnail's intent must carry the premium flag, the expedition id under
		// "position", and that picture's sortOrder under "premium_picture_id".
		thumbnails.getChildAt(1).findViewById(R.id.picture).performClick();
		Intent picture = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreenPicture.class.getName(), picture.getComponent().getClassName());
		assertTrue(picture.getBooleanExtra("premium", false));
		assertEquals(bought.id, picture.getIntExtra("position", -1));
		assertEquals(bought.premiumPictures.get(1).sortOrder, picture.getIntExtra("premium_picture_id", -1));

		detail.findViewById(R.id.playVideo).performClick();
		assertEquals("ytv://" + bought.videoId, shadowOf(app).getNextStartedActivity().getDataString());

		detail.findViewById(R.id.buyDvd).performClick();
		AlertDialog sellers = ShadowAlertDialog.getLatestAlertDialog();
		// The expected URL is the second seller of the last DVD, so the seller dialog must be
		// built from the last entry of dvds.
		String url = bought.dvds.get(bought.dvds.size() - 1).sellers.get(1).url;
		shadowOf(sellers).clickOnItem(1);
		assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());

		// The broadcasts button opens RendezVousList. The expedition button opens ExpeditionDetail
		// with the id as a long extra.
		detail.findViewById(R.id.showRendezVous).performClick();
		assertEquals(RendezVousList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.showExpedition).performClick();
		Intent expedition = shadowOf(app).getNextStartedActivity();
		assertEquals(ExpeditionDetail.class.getName(), expedition.getComponent().getClassName());
		assertEquals(bought.id, expedition.getLongExtra("expedition_id", -1));
	}

	@Test
	public void freePackOpensWithGuestAndHostPortraits() throws Exception {
		// Keeps the first free pack. If none exists, free stays null and the later taps fail.
		Expedition free = null;
		for (Expedition expedition : DataFactory.getInstance().expeditions) {
			if (free == null && expedition.freeBonus) {
				free = expedition;
			}
		}
		// At 240 dpi the 200 dp header is 300 px high.
		RuntimeEnvironment.setQualifiers("hdpi");
		BonusList list = openList();
		BonusDetail detail = (BonusDetail) tap((ListView) list.findViewById(R.id.bonusList), free);
		assertEquals(300, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.backgroundHeader)).getDrawable()).getBitmap().getHeight());
		detail.findViewById(R.id.guestFocusPicture).performClick();
		// Clicking the guest portrait starts Focus, which loads the guest description into its
		// WebView as data with a base URL.
		Focus guest = (Focus) Host.next(5000);
		assertTrue(shadowOf((WebView) guest.findViewById(R.id.focusContent)).getLastLoadDataWithBaseURL().data.contains(free.guestDescription));
		// Going back from Focus must return to a BonusDetail that still shows the same pack.
		guest.onBackPressed();
		detail = (BonusDetail) Host.next(5000);
		assertTrue(Host.texts(detail.findViewById(R.id.body)).startsWith(free.guestName));
		detail.findViewById(R.id.hostFocusPicture).performClick();
		Focus host = (Focus) Host.next(5000);
		assertTrue(shadowOf((WebView) host.findViewById(R.id.focusContent)).getLastLoadDataWithBaseURL().data.contains(free.hostDescription));
	}

	@Test
	public void expeditionDetailsPremiumPackButtonOffersThatExpeditionsPack() throws Exception {
		Expedition locked = lastLocked();
		// The id is passed as a long because ExpeditionDetail reads "expedition_id" with
		// getLongExtra, as the intent check in the bought-pack test shows.
		Activity expedition = Host.open(new Intent(app, ExpeditionDetail.class).putExtra("expedition_id", (long) locked.id));
		expedition.findViewById(R.id.downloadPremiumPack).performClick();
		// The premium-pack button starts BonusList, which must open straight onto the popup for
		// that same pack.
		assertPopupNames((BonusList) Host.next(5000), locked);
	}

	@Test
	public void purchaseStateOpensOnlyTheSelectedPackOnceBought() throws Exception {
		BonusList list = openList();
		Expedition locked = lastLocked();
		// Tapping the locked row makes it the selected pack and shows its popup.
		tap((ListView) list.findViewById(R.id.bonusList), locked);
		// A purchase of a different product, then a refund and a cancel of the selected one, must
		// each start nothing.
		list.onPurchaseStateChanged(DataFactory.getInstance().expeditions.get(0).inAppProductId, Transaction.PurchaseState.PURCHASED);
		list.onPurchaseStateChanged(locked.inAppProductId, Transaction.PurchaseState.REFUNDED);
		list.onPurchaseStateChanged(locked.inAppProductId, Transaction.PurchaseState.CANCELLED);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Only PURCHASED for the selected product opens its detail, which carries the id as an int
		// extra.
		list.onPurchaseStateChanged(locked.inAppProductId, Transaction.PurchaseState.PURCHASED);
		assertEquals(locked.id, shadowOf(app).getNextStartedActivity().getIntExtra("expedition_id", -1));
	}

	@Test
	public void visitKeepsNotYetAvailableExpeditionsForOtherScreens() throws Exception {
		int all = DataFactory.getInstance().expeditions.size(), available = 0;
		Expedition future = null;
		for (Expedition expedition : DataFactory.getInstance().expeditions) {
			// future ends as the last expedition whose date lies ahead. If all are available it
			// stays null, and the findExpeditionById check throws.
			if (expedition.availabilityDate.after(new Date())) {
				future = expedition;
			} else {
				available++;
			}
		}
		BonusList list = openList();
		// The list shows only the available expeditions.
		assertEquals(available, ((ListView) list.findViewById(R.id.bonusList)).getCount());
		// Opening the list must not remove the future expedition from DataFactory: the count is
		// unchanged and it is still found by id.
		assertEquals(all, DataFactory.getInstance().expeditions.size());
		assertNotNull(DataFactory.getInstance().findExpeditionById(future.id));
	}

	@Test
	public void lastPackAskedFirstIsBuilt() throws Exception {
		// The adapter is built over every expedition, and its last row is requested first with
		// neither convertView nor parent.
		BonusAdapter adapter = new BonusAdapter(openList(), DataFactory.getInstance().expeditions);
		Expedition last = adapter.getItem(adapter.getCount() - 1);
		assertTrue(Host.texts(adapter.getView(adapter.getCount() - 1, null, null)).contains(last.guestName + " | " + last.hostPlace));
	}

	private BonusList openList() throws Exception {
		return (BonusList) Host.open(new Intent(app, BonusList.class));
	}

	/** The last available pack that is neither free nor bought. */
	private Expedition lastLocked() {
		// The loop overwrites on each match, so the last match wins. The result is null when every
		// available pack is free or bought.
		Expedition locked = null;
		for (Expedition expedition : DataFactory.getInstance().expeditions) {
			if (!expedition.freeBonus && !BillingController.isPurchased(app, expedition.inAppProductId)
					&& expedition.availabilityDate.before(new Date())) {
				locked = expedition;
			}
		}
		return locked;
	}

	/** Taps the row of the expedition; returns the screen that the tap opens, if any. */
	private Activity tap(ListView rows, Expedition expedition) throws Exception {
		// Scans all items by id. The clicked view is the child at i minus the first visible
		// position, because child indexes count only the rows on screen.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemIdAtPosition(i) == expedition.id) {
				rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, expedition.id);
			}
		}
		// The short wait keeps locked taps, which start nothing, from holding the test up.
		return Host.next(200);
	}

	private void assertPopupNames(final BonusList list, Expedition expedition) throws Exception {
		// The popup may be shown after the click returns, so visibility is polled for up to 5000
		// before the label is read.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.findViewById(R.id.popup).getVisibility() == View.VISIBLE;
			}
		}, 5000));
		// The label names the pack by guest name and host place inside the French sentence.
		assertEquals("Téléchargez le pack premium du film \"" + expedition.guestName + " chez " + expedition.hostPlace
				+ "\" pour accéder à :", ((TextView) list.findViewById(R.id.popupLabel)).getText().toString());
	}
}

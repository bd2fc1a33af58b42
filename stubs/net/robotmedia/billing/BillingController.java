// Stand-in for robotmedia Android Billing Library (net.robotmedia.billing): no store is reached.
// Billing counts as supported, every purchase request comes back cancelled (unpaid), restoring
// finds nothing, and no item is purchased unless a test says so.
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingController {

	private static final List<IBillingObserver> observers = new ArrayList<IBillingObserver>();
	private static final Set<String> purchasedForTest = new HashSet<String>();

	public static void registerObserver(IBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(IBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		// Observers hear back before this returns, unlike the library, which answers only once the
		// store replies.
		for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers)) {
			observer.onBillingChecked(true);
		}
	}

	/** The app sells no subscriptions. */
	public static void checkSubscriptionSupported(Context context) {
		for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers)) {
			observer.onSubscriptionChecked(false);
		}
	}

	public static boolean isPurchased(Context context, String itemId) {
		return purchasedForTest.contains(itemId);
	}

	/** The purchase is never made: observers hear RESULT_USER_CANCELED and no state change. */
	public static void requestPurchase(Context context, String itemId, boolean confirm, String developerPayload) {
		for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers)) {
			observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
		}
	}

	/** There are no transactions to restore. */
	public static void restoreTransactions(Context context) {
		for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers)) {
			observer.onTransactionsRestored();
		}
	}

	/** For tests only: makes isPurchased(itemId) true. Nothing in the app calls it. */
	public static void setPurchasedForTest(String itemId) {
		purchasedForTest.add(itemId);
	}
}

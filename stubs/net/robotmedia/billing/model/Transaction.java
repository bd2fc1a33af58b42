// Stand-in for robotmedia Android Billing Library (net.robotmedia.billing): the states of a purchase.
package net.robotmedia.billing.model;

public class Transaction {

	public static enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED
	}
}

// Stand-in for robotmedia Android Billing Library (net.robotmedia.billing): the store's answer codes.
package net.robotmedia.billing;

public class BillingRequest {

	public static enum ResponseCode {
		RESULT_USER_CANCELED
	}
}

/*
 * Abstract base joining the self-returning BillingBinder with the billing interface.
 */
package billing.internal;

public abstract class InAppBillingBase extends BillingBinder implements InAppBillingService{
    public static final int NO_TRANSACTION;

    static {
        NO_TRANSACTION = 0;
    }
}

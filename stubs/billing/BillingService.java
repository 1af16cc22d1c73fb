package billing;

/**
 * Stand-in for the phone host's billing service, which cannot be had here. It charges nothing and
 * answers every request as unpaid. Only a test may put a paying subclass in its place.
 */
public class BillingService
{
    private static BillingService current = new BillingService();

    public static BillingService get()
    {
        return current;
    }

    /** For a test's own subclass; the game never calls it. */
    protected static void install(BillingService service)
    {
        current = service;
    }

    /** Asks to charge the item's code count times; true when paid. */
    public boolean charge(int item, String code, int count)
    {
        return false;
    }
}

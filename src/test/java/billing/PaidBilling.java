package billing;

/** A billing service that pays every charge: for tests alone. */
public class PaidBilling extends BillingService
{
    public boolean charge(int item, String code, int count)
    {
        return true;
    }

    /** Puts a paying service in place, or the unpaid stand-in back. */
    public static void pay(boolean paid)
    {
        install(paid ? new PaidBilling() : new BillingService());
    }
}

package sms;

/**
 * The plain stand-in for carrier SMS billing, which can't be had here. It sends nothing and
 * answers unpaid; only a test's own call to setPaid may make it answer paid (nothing under
 * src/main calls setPaid).
 */
public final class SmsBilling {
  private static boolean paid;

  /** Asks the carrier to bill paid-SMS offer n; answers whether it was paid. */
  public static boolean pay(int offer) {
    return paid;
  }

  /** For tests only. */
  public static void setPaid(boolean answer) {
    paid = answer;
  }
}

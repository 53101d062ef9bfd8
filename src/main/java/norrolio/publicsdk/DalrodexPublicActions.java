package norrolio.publicsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;

import com.dalrodex.utils.Ln;

import java.util.concurrent.Exchanger;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;

/**
 * Provides all currently supported public API actions
 */
public class DalrodexPublicActions {

    /**
     * Charges dalrodex coins from the current user
     *
     * @param amount   the amount of coins to charge
     * @param reason   a short reason for the charge
     * @param callback a callback to receive the result of the charge when complete
     */
    public static String chargeCoins(final int amount, String reason, final ChargeCoinsCallback callback) {
        // The currency is always "dalrodex_coins"; the amount given here is passed through to the
        // callback unchanged, whatever the service reports.
        return DalrodexSdk.getAccountService().spendCoins("dalrodex_coins", reason, amount, new IAccountService.SpendCoinsCallback() {
            @Override
            public void onSpendCompleted(String transactionId, String currencyType) {
                callback.onSuccess(transactionId, amount, "dalrodex_coins");
            }

            @Override
            public void onSpendFailed(String transactionId, String currencyType, int errorCode) {
                // The error code from the service is dropped; callers only learn that the charge
                // failed.
                callback.onFail(transactionId, amount, "dalrodex_coins");
            }
        });
    }

    /**
     * Blocks the calling thread until the charge callback fires, so it must not run on the thread
     * that delivers that callback or it never returns.
     */
    public static boolean chargeCoinsSync(int amount, String reason) {
        if (amount <= 0) {
            return false; // the account service charges nothing and calls no callback
        }
        final Exchanger<Integer> exchanger = new Exchanger<Integer>();
        // A one-element array lets the anonymous callback set a result the enclosing method can
        // read after the exchange.
        final boolean[] success = new boolean[1];

        chargeCoins(amount, reason, new ChargeCoinsCallback() {
            @Override
            public void onSuccess(String transactionId, int amount, String currencyType) {
                try {
                    success[0] = true;
                    // The exchanged values carry no meaning; the exchange only serves as a
                    // rendezvous that releases the waiting caller.
                    exchanger.exchange(42);
                } catch (InterruptedException e) {
                    Ln.d(e);
                }
            }

            @Override
            public void onFail(String transactionId, int amount, String currencyType) {
                try {
                    exchanger.exchange(42);
                } catch (InterruptedException e) {
                    Ln.d(e);
                }
            }
        });

        try {
            // If this wait is interrupted the method returns without waiting for the callback, so
            // success may still read false even when the charge later succeeds.
            exchanger.exchange(41);
        } catch (InterruptedException e) {
            Ln.d(e);
        }

        return success[0];
    }

    /**
     * Deposits dalrodex coins for current user.
     *
     * @param amount the amount of coins to deposit
     */
    public static void depositCoins(int amount) {
        DalrodexSdk.getAccountService().earnCoins("dalrodex_coins", amount);
    }

    /**
     * Checks if a badge has been unlocked
     *
     * @param badgeId the id of the badge to check
     * @return true if badge unlocked; false otherwise
     */
    public static boolean isBadgeUnlocked(String badgeId) {
        IAccountService accountService = DalrodexSdk.getAccountService();
        boolean unlocked = false;
        try {
            // Stays false when the application is not found, so a lookup failure reads the same as
            // a locked badge.
            unlocked = accountService.isBadgeUnlocked(badgeId);
        } catch (ApplicationNotFoundException e) {
            Ln.e(e, "PublicSdk isBadgeUnlocked failure!");
        }
        return unlocked;
    }

    /**
     * Returns the Dalrodex Coins balance
     *
     * @return the balance
     */
    public static int queryCoinBalance() {
        return DalrodexSdk.getAccountService().queryCoinBalance("dalrodex_coins");
    }

    /**
     * Displays the apps catalog
     *
     * @param context the current context
     */
    public static void showCatalog(Context context) {
        try {
            // A missing activity is logged and swallowed, so callers get no sign that nothing was
            // shown.
            DalrodexSdk.showCatalog(context, null);
        } catch (ActivityNotFoundException e) {
            Ln.e(e, "PublicSdk showCatalog failure!");
        }
    }

    /**
     * Displays the apps drawer page
     *
     * @param context the current context
     */
    public static void showDrawer(Context context) {
        try {
            DalrodexSdk.showDrawer(context, null);
        } catch (ActivityNotFoundException e) {
            Ln.e(e, "PublicSdk showDrawer failure!");
        }
    }

    /**
     * Displays the games page
     *
     * @param context the current context
     */
    public static void showGamePage(Context context) {
        try {
            DalrodexSdk.showGamePage(context, null);
        } catch (ActivityNotFoundException e) {
            Ln.e(e, "PublicSdk showGamePage failure!");
        }
    }

    /**
     * Unlocks a badge
     *
     * @param badgeId the id of the badge to unlock
     */
    public static void unlockBadge(String badgeId) {
        IAccountService accountService = DalrodexSdk.getAccountService();
        try {
            accountService.unlockBadge(badgeId);
        } catch (ApplicationNotFoundException e) {
            Ln.e(e, "PublicSdk unlockBadge failure!");
        }
        return;
    }
}

package norrolio.gameconsole.services;

import com.dalrodex.utils.AndroidUtils;

/**
 * <em>WithdrawException</em> indicates that an amount cannot be withdrawn
 * from the current balance.
 */
public class WithdrawException extends Exception {

    private static final long serialVersionUID = 5815100695110363127L;

    /**
     * The message is always formatted in US locale, so digits stay the same whatever the device
     * language.
     */
    public WithdrawException(int amount, int balance) {
        super(AndroidUtils.usFormat("Cannot withdraw %d - current balance: %d", amount, balance));
    }
}

package norrolio.publicsdk;

/**
 * Told how a charge of coins from the user's balance ended.
 */
public interface ChargeCoinsCallback {
    /**
     * Both outcomes carry the transaction id, amount and currency type of the charge.
     */
    void onSuccess(String transactionId, int amount, String currencyType);

    void onFail(String transactionId, int amount, String currencyType);
}

package com.dalrodex.iap_utils;

import android.text.TextUtils;

/**
 * In-app purchase Transaction.
 */
public class Transaction {

    /**
     * The only moves are INIT to STARTED, then STARTED to SUCCESS, CANCELLED or FAILED. Each
     * mutator checks the current state and otherwise does nothing.
     */
    public static enum State {
        INIT, STARTED, SUCCESS, CANCELLED, FAILED
    }

    private String mProductId;
    private State mState;
    private String mLogInfo;

    private String mOrderId;
    private String mTransactionId;
    private long mCurrencyTimestamp;

    private String mPrice;
    private String mPriceAmount;
    private String mCurrency;

    private boolean mFreedomUsed;

    /**
     * Error constructor. The transaction starts FAILED and stays so, since every mutator requires
     * INIT or STARTED.
     */
    public Transaction(String productId, String logInfo) {
        mProductId = productId;
        mState = State.FAILED;
        mLogInfo = logInfo;
    }

    /**
     * title and description are accepted but not stored. priceAmount holds the price_amount_micros
     * string as received.
     */
    public Transaction(String productId, String title, String description, String price, String priceAmount, String currency, boolean freedomUsed) {
        mProductId = productId;
        mPrice = price;
        mPriceAmount = priceAmount;
        mCurrency = currency;
        mFreedomUsed = freedomUsed;
        mState = State.INIT;
    }

    /**
     * Transaction cancellation
     *
     * @param logInfo Additional info
     */
    public final void cancel(String logInfo) {
        // Only a STARTED transaction can be cancelled. Otherwise the call, including logInfo, is
        // ignored.
        if (mState == State.STARTED) {
            mState = State.CANCELLED;
            mLogInfo = logInfo;
        }
    }

    /**
     * Transactions are equal when their product ids are equal
     *
     * @param other Object to compare with
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!(other instanceof Transaction)) {
            return false;
        }
        Transaction otherTransaction = (Transaction) other;

        // Identity is the product id alone, with null equal to null. State, order and price are
        // not compared, so two attempts at the same product are equal.
        return !(this.mProductId == null ? otherTransaction.mProductId != null : !this.mProductId.equals(otherTransaction.mProductId));
    }

    public final void fail(String logInfo) {
        if (this.mState == State.STARTED) {
            this.mState = State.FAILED;
            this.mLogInfo = logInfo;
        }
    }

    /**
     * Currency of this transaction
     *
     * @return Currency of this transaction if it is known and null otherwise.
     */
    public final String getCurrency() {
        return mCurrency;
    }

    /**
     * Purchase time of this transaction
     *
     * @return Purchase time of this transaction
     */
    public final long getCurrencyTimestamp() {
        return mCurrencyTimestamp;
    }

    /**
     * FreedomUsed - whether FreedomDetector reported use when the transaction was set up
     *
     * @return FreedomUsed flag of this transaction
     */
    public final boolean getFreedomUsed() {
        return mFreedomUsed;
    }

    /**
     * Log info of the transaction
     *
     * @return Log info of the transaction
     */
    public final String getLogInfo() {
        return mLogInfo;
    }

    /**
     * Google orderId of the transaction
     *
     * @return Google orderId of the transaction
     */
    public final String getOrderId() {
        return mOrderId;
    }

    /**
     * Price of this transaction
     *
     * @return Price of this transaction if it is known. Otherwise returns null.
     */
    public final String getPrice() {
        return mPrice;
    }

    /**
     * Price amount of this transaction
     *
     * @return Price amount of this transaction if it is known. Otherwise returns null.
     */
    public final String getPriceAmount() {
        return mPriceAmount;
    }

    /**
     * InApp payment ProductId
     *
     * @return InApp payment ProductId
     */
    public final String getProductId() {
        return mProductId;
    }

    public final State getStatus() {
        return mState;
    }

    /**
     * Returns an unique identifier that corresponds to this transaction.
     *
     * @return An unique identifier that corresponds to this transaction if it is known and null otherwise.
     */
    public final String getTransactionId() {
        return mTransactionId;
    }

    /**
     * Hash code based on the product id
     *
     * @return Hash code of this transaction
     */
    @Override
    public final int hashCode() {
        int result = 1;

        int productId = mProductId == null ? 0 : mProductId.hashCode();
        // Kept in line with equals: only the product id counts, giving 31 plus its hash, or 31 for
        // a null id.
        result = productId + 31 * result;
        return result;

    }

    /**
     * Is transaction failed
     *
     * @return true if the transaction failed, false otherwise
     */
    public final boolean isFail() {
        return mState == State.FAILED;
    }

    /**
     * Is transaction started
     *
     * @return true if the transaction was started, false otherwise
     */
    public final boolean isStarted() {
        return mState == State.STARTED;
    }

    public final void start() {
        if (mState == State.INIT) {
            mState = State.STARTED;
        }
    }

    public final void success() {
        if (mState == State.STARTED) {
            mState = State.SUCCESS;
        }
    }

    public final void updateInfo(String productId, String orderId, long currencyTimestamp, int purchaseState) {
        // Data for a different product id is ignored and leaves orderId and timestamp unset.
        // purchaseState is not stored.
        if (TextUtils.equals(mProductId, productId)) {
            mOrderId = orderId;
            mCurrencyTimestamp = currencyTimestamp;
        }
    }
}

/*
 * Stand-in for com.tioatum.framework.InAppBilling, the in-app billing library of the app
 * (not served by any package registry). No store can be reached here: prices are unknown
 * and every buy request is answered unpaid. Only a test may make it answer otherwise.
 */
package com.tioatum.framework;

import com.welrimex.taichibegin_1.MainActivity;
import com.welrimex.taichibegin_1.MainActivity.TransactionState;

public class InAppBilling {

    private static TransactionState mTestAnswer = null;

    private MainActivity mActivity;

    /** For tests only: the answer that the next buy requests get instead of NotReady. */
    public static void setTestAnswer(TransactionState state) {
        mTestAnswer = state;
    }

    public InAppBilling(MainActivity activity) {
        mActivity = activity;
    }

    public void addInAppProductId(String productId, boolean managed) {
    }

    public void init() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public String getProductPrice(String productId) {
        return null;
    }

    public void addInappBuyRequest(String productId) {
        mActivity.onTransactionComplete(productId,
                mTestAnswer != null ? mTestAnswer : TransactionState.NotReady);
    }
}

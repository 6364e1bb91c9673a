/*
 * Pairs a billing response code with its message; isSuccess compares the code to IabHelper's OK
 * constant, and toString prints both together.
 */
package jp.jalvedor.android.util;

/**
 * 課金処理の結果
 * The store's response code with a message; 0 is success.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Any other code, including one the helper does not define, counts as failure.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}

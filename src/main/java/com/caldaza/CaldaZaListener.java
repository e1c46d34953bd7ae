/*
 * Callbacks the SDK makes into the game: a login with its account id and token, a finished payment
 * whose order fields all arrive as strings, or an error with a code and message.
 */
package com.caldaza;

/**
 * What the game hears from the SDK, on the main thread.
 */
public interface CaldaZaListener {

    void onLoginSuccessful(String accountId, String accessToken);

    void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
                         String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId,
                         String isSandbox);

    void onError(int errorCode, String message);
}

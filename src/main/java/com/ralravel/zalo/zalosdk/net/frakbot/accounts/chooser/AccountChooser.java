/*
 * Passes every argument except context to AccountManager.newChooseAccountIntent and returns its
 * intent; the caller starts that intent for a result to learn which account was chosen.
 */
package com.ralravel.zalo.zalosdk.net.frakbot.accounts.chooser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Opens the platform's account picker.
 */
public class AccountChooser {

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions, Context context) {
		// This overload of the platform method exists from API 14 on.
		return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
				alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures,
				addAccountOptions);
	}
}

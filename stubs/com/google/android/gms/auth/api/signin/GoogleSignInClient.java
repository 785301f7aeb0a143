// Stand-in for Google sign-in's client: silent sign-in, the sign-in intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.ref.WeakReference;

public class GoogleSignInClient {

    private final Context app;

    GoogleSignInClient(Context app) {
        this.app = app;
    }

    /** Fails with SIGN_IN_REQUIRED until an account was signed in through the sign-in intent. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account;
        synchronized (GoogleSignIn.signedIn) {
            account = GoogleSignIn.signedIn.get(app);
        }
        if (account == null) {
            return Tasks.forException(new ApiException(
                    new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "Sign-in required")));
        }
        return Tasks.forResult(account);
    }

    /**
     * The picker's intent: it names the device's first Google account, the one the user would
     * pick. Handed back as the activity result, it signs that account in.
     */
    public Intent getSignInIntent() {
        GoogleSignIn.requester = new WeakReference<>(app);
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.google");
        if (accounts.length > 0) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
        }
        return intent;
    }

    /** Signs out: the account is forgotten. */
    public Task<Void> signOut() {
        synchronized (GoogleSignIn.signedIn) {
            GoogleSignIn.signedIn.remove(app);
        }
        return Tasks.forResult(null);
    }
}

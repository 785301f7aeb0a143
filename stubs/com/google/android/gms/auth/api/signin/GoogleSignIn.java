// Stand-in for Google sign-in: the account picked through the sign-in intent stays signed in to this app's process.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class GoogleSignIn {

    /** The action of the sign-in intent; its extra AccountManager.KEY_ACCOUNT_NAME is the picked account. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The signed-in account of each application (one per process). */
    static final WeakHashMap<Context, GoogleSignInAccount> signedIn = new WeakHashMap<>();

    /** The application whose sign-in intent is out. */
    static WeakReference<Context> requester = new WeakReference<>(null);

    private GoogleSignIn() {
    }

    /**
     * The options are ignored here, unlike Google sign-in, where they set scopes and tokens.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext());
    }

    /**
     * Gives the account named by the intent. When the intent is the sign-in intent handed back,
     * the account is signed in to the application that asked for it.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.CANCELED, "No account picked")));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name);
        Context app = requester.get();
        if (ACTION_SIGN_IN.equals(data.getAction()) && app != null) {
            synchronized (signedIn) {
                signedIn.put(app, account);
            }
        }
        return Tasks.forResult(account);
    }
}

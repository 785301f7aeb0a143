// Stand-in for Google sign-in's options: the games sign-in the app asks for carries nothing here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** The games sign-in. */
    public static final GoogleSignInOptions g = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions c() {
            return new GoogleSignInOptions();
        }
    }
}

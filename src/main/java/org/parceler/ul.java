package org.parceler;

import android.content.Context;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * A Google sign-in: once the account is chosen, its access token is fetched for the scope
 */
public class ul {

    /** Receives the access token, or null when the sign-in failed */
    public interface a {
        void a(String accessToken);
    }

    /** Fetches the access token of the signed-in account */
    public static class b extends yf {
        private final GoogleSignInAccount account;
        private final String scope;

        public b(ul session, GoogleSignInAccount account, a listener) {
            super("GoogleToken", listener);
            this.account = account;
            this.scope = session.c;
            MediaBrowserApp.startTask(this, null);
        }

        @Override
        public Object c(Object[] params) {
            try {
                Context context = MediaBrowserApp.getAppContext();
                return GoogleAuthUtil.getToken(context, account.getAccount(), "oauth2:" + scope);
            } catch (Exception e) {
                MediaBrowserApp.logException(e);
                return null;
            }
        }

        @Override
        public void h(Object listener, Object result, Throwable error) {
            ((a) listener).a((String) result);
        }
    }

    /** The running token fetch */
    public b a;
    /** Told the outcome */
    public a b;
    /** The OAuth scope */
    public final String c;

    public ul(String scope, a listener) {
        this.c = scope;
        this.b = listener;
    }

    /** Cancels the sign-in */
    public void a() {
        if (a != null) {
            a.a();
            a = null;
        }
        b = null;
    }
}

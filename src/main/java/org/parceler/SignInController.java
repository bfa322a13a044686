package org.parceler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.alsarix.MediaBrowser.core.activity.FullscreenActivity;
import com.alsarix.MediaBrowser.core.auth.OAuthRequiredException;
import com.alsarix.MediaBrowser.core.auth.OpenIdAuthRequiredException;
import com.alsarix.MediaBrowser.core.auth.PermissionDeniedException;
import com.alsarix.MediaBrowser.core.auth.UsernamePasswordAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Starts the sign-in or the permission request that a source's error asks for
 * (AuthenticationActivity.handleMediaItemNotFound(exception, listener)). The source is a
 * SignInSource and supplies the parts; SignInController only runs the flow:
 * - OAuthRequiredException(authKey): the page of SignInSource.authorizeUri(authKey), got on a
 *   worker thread, opens with ACTION_VIEW. The provider redirects to SignInSource.REDIRECT_URI,
 *   which AuthenticationActivity.Redirect hands to onRedirect(Uri): its "code" (OAuth 2) or
 *   "oauth_verifier" (OAuth 1) completes the sign-in; an "error" or no code cancels it.
 * - OpenIdAuthRequiredException(authKey): Google sign-in (request code 5) for
 *   SignInSource.scope(), with the server auth code of R.string.google_client_id;
 *   GoogleSignInSession.TokenFetch exchanges it for the access token, which completes the sign-in.
 * - UsernamePasswordAuthException: a dialog asks for the user name and password, which complete
 *   the sign-in; when the source refuses them the dialog asks again.
 * To complete, SignInSource.signIn(null, code or token or user name, authKey or password, true)
 * runs on a worker thread and makes the granted key, which the source keeps with its bookmarks, and
 * SignInSource.useKey(key) uses it. Then the listener (SignInHost.Retry) is told, and loads again.
 * On cancel or failure nothing is retried and the error of the source is shown.
 */
public class SignInController {

    /** A running sign-in */
    public static class SignIn {
        /** Its Google sign-in, or null */
        public GoogleSignInSession googleSignIn;
        public final SignInHost.Retry listener;
        /** The error that asked for it */
        public final MediaItemNotFoundException error;

        public SignIn(MediaItemNotFoundException exception, SignInHost.Retry listener) {
            this.error = exception;
            this.listener = listener;
        }
    }

    /** Runs a step of a sign-in on a worker thread and hands on its outcome on the main thread */
    private abstract static class Step extends BackgroundTask {
        Step() {
            super("SignIn", null);
        }

        abstract void done(Object result, Throwable error);

        @Override
        public void onFinished(Object listener, Object result, Throwable error) {
            done(result, error);
        }
    }

    /** The controller whose sign-in waits for the provider's redirect */
    private static SignInController redirectTarget;

    /** The running sign-in, or null */
    public SignIn running;
    /** The activity that runs it */
    public WeakReference<Activity> activity;

    /**
     * @param host the activity that shows the sign-in, or null when none may be shown
     * @return whether a sign-in was started
     */
    public boolean start(final Activity host, MediaItemNotFoundException exception, SignInHost.Retry listener) {
        if (host == null)
            return false;
        if (xf.askGroupPassword(host, exception, listener))
            return true;
        if (exception instanceof PermissionDeniedException) {
            running = new SignIn(exception, listener);
            activity = new WeakReference<>(host);
            host.requestPermissions(FullscreenActivity.mediaPermissions(), 1);
            return true;
        }
        if (!(exception.sourceFactory instanceof SignInSource))
            return false;
        final SignInSource source = (SignInSource) exception.sourceFactory;
        final SignIn flow = new SignIn(exception, listener);
        if (exception instanceof OAuthRequiredException) {
            final String authKey = ((OAuthRequiredException) exception).authKey;
            MediaBrowserApp.startTask(new Step() {
                @Override
                public Object doInBackground(Object[] params) throws IOException {
                    return source.authorizeUri(authKey);
                }

                @Override
                void done(Object page, Throwable error) {
                    if (page == null || SignInController.this.running != flow) {
                        failed(flow, error);
                        return;
                    }
                    redirectTarget = SignInController.this;
                    host.startActivity(new Intent(Intent.ACTION_VIEW, (Uri) page));
                }
            }, null);
        } else if (exception instanceof OpenIdAuthRequiredException) {
            final String authKey = ((OpenIdAuthRequiredException) exception).authKey;
            flow.googleSignIn = new GoogleSignInSession(source.scope(), new GoogleSignInSession.TokenListener() {
                @Override
                public void onToken(String accessToken) {
                    if (accessToken == null)
                        failed(flow, null);
                    else
                        complete(flow, accessToken, authKey);
                }
            });
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(host.getString(R.string.google_client_id))
                    .requestScopes(new Scope(source.scope())).build();
            host.startActivityForResult(GoogleSignIn.getClient(host, options).getSignInIntent(), 5);
        } else if (exception instanceof UsernamePasswordAuthException) {
            askPassword(host, flow);
        } else {
            return false;
        }
        running = flow;
        activity = new WeakReference<>(host);
        return true;
    }

    /** The provider's redirect came back: its code completes the waiting sign-in */
    public static void onRedirect(Uri redirect) {
        SignInController controller = redirectTarget;
        redirectTarget = null;
        if (controller == null || controller.running == null || redirect == null)
            return;
        String code = redirect.getQueryParameter("code");
        if (code == null)
            code = redirect.getQueryParameter("oauth_verifier");
        if (code == null)
            controller.failed(controller.running, null);
        else
            controller.complete(controller.running, code, ((OAuthRequiredException) controller.running.error).authKey);
    }

    /** Asks for the user name and password */
    private void askPassword(final Activity host, final SignIn flow) {
        final EditText user = new EditText(host);
        user.setHint(R.string.signin_user);
        final EditText password = new EditText(host);
        password.setHint(R.string.signin_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(host);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(user);
        fields.addView(password);
        new AlertDialog.Builder(host).setTitle(flow.error.sourceFactory.getName(host)).setView(fields)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        complete(flow, user.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        failed(flow, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        failed(flow, null);
                    }
                }).show();
    }

    /** The source makes its key of what the user gave and uses it; then the listener loads again */
    private void complete(final SignIn flow, final String key, final Object extra) {
        final SignInSource source = (SignInSource) flow.error.sourceFactory;
        MediaBrowserApp.startTask(new Step() {
            @Override
            public Object doInBackground(Object[] params) throws IOException {
                SignInSource.Key granted = source.signIn(null, key, extra, true);
                if (granted != null)
                    source.useKey(granted);
                return granted;
            }

            @Override
            void done(Object granted, Throwable error) {
                if (SignInController.this.running != flow)
                    return;
                if (granted != null) {
                    SignInController.this.running = null;
                    flow.listener.retry();
                } else if (flow.error instanceof UsernamePasswordAuthException && activity.get() != null) {
                    Toast.makeText(activity.get(), R.string.error_invalid_username, Toast.LENGTH_LONG).show();
                    askPassword(activity.get(), flow);
                } else {
                    failed(flow, error);
                }
            }
        }, null);
    }

    /** The sign-in was cancelled or failed: nothing is loaded again, the error is shown */
    private void failed(SignIn flow, Throwable error) {
        if (error != null)
            MediaBrowserApp.logException(error);
        if (running != flow)
            return;
        running = null;
        String message = flow.error.getLocalizedMessage();
        Toast.makeText(MediaBrowserApp.getAppContext(), message != null ? message : MediaBrowserApp.getAppContext().getString(R.string.error_generic_error), Toast.LENGTH_LONG).show();
    }
}

/*
 * Adds sign-in handling to a fullscreen activity. When a media item is not found while the
 * activity is resumed, a SignInController is started with either this activity or null as its
 * context. Results of sign-in activities come back through onActivityResultReceived. Request code
 * 4 goes to the receiver held by the ActivityResultHandler. Request code 5 completes or cancels
 * the controller's running Google sign-in session. The nested Redirect activity forwards a
 * provider redirect URI to the controller, and onDestroy tears down the handler, the controller's
 * activity reference and the session.
 */
package com.alsarix.MediaBrowser.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alsarix.MediaBrowser.MediaBrowserApp;
import com.alsarix.MediaBrowser.R;
import com.alsarix.MediaBrowser.core.MediaItemNotFoundException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import org.parceler.SignInResultHolder;
import org.parceler.ActivityResultHandler;
import org.parceler.SignInController;
import org.parceler.GoogleSignInSession;
import org.parceler.SignInHost;

/**
 * Helper class for activities supporting authentication
 */
public abstract class AuthenticationActivity extends FullscreenActivity implements SignInHost {

    /**
     * Receives the sign-in providers' redirect (SignInSource.REDIRECT_URI) and hands it to the
     * running sign-in
     */
    public static class Redirect extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This activity sets no layout. It only forwards the URI and finishes at once, so it
            // does not remain on the back stack.
            SignInController.onRedirect(getIntent().getData());
            finish();
        }
    }

    private final SignInController authController = new SignInController();
    /**
     * When true, sign-ins are started with this activity as context. Otherwise start receives
     * null.
     */
    private boolean hostAsContext;
    /**
     * Created in onCreate and released and set to null in onDestroy, so it is null outside that
     * span. onActivityResultReceived checks for this.
     */
    public ActivityResultHandler activityResultHandler;
    /**
     * True only between onActivityResumed and onPause. While it is false, handleMediaItemNotFound
     * refuses to start a sign-in.
     */
    private boolean resumed;

    public AuthenticationActivity(boolean useFullscreenLayout, boolean hostAsContext, int[] themeIds) {
        super(useFullscreenLayout, themeIds);
        this.hostAsContext = hostAsContext;
        this.resumed = false;
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (activityResultHandler != null) {
                // Only a pending SignInResultHolder with a non-null receiver gets the result. Any
                // exception the receiver throws is logged rather than rethrown, so it never
                // escapes this callback.
                if (activityResultHandler.pending instanceof SignInResultHolder) {
                    SignInResultHolder authHandler = (SignInResultHolder) activityResultHandler.pending;
                    try {
                        if (authHandler.receiver != null) {
                            authHandler.receiver.handleActivityResult(requestCode, resultCode, data);
                        }
                    } catch (Exception e) {
                        MediaBrowserApp.logException(e);
                    }
                }
            }
        } else {
            // Pass the activity result to the Login Controller and handle the result
            if (authController.running != null && authController.running.googleSignIn != null && requestCode == 5) {
                GoogleSignInSession googleAccount = authController.running.googleSignIn;

                // Any result code other than RESULT_OK, such as the user backing out, goes
                // straight to the failure path below.
                if (resultCode == RESULT_OK) {
                    // Google Sign In handling: a missing or unsuccessful result makes the task
                    // fail, so the single getResult(ApiException.class) call below covers all
                    // three cases.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);

                        // Signed in successfully
                        if (account != null && googleAccount.listener != null) {
                            googleAccount.fetch = new GoogleSignInSession.TokenFetch(googleAccount, account, googleAccount.listener);
                            // The early return keeps the session alive for the token fetch. If the
                            // account is null or no listener is set, control falls through to the
                            // cancel below.
                            return;
                        }
                    } catch (ApiException e) {
                        // The ApiException status code indicates the detailed failure reason.
                        MediaBrowserApp.logException(e);
                    }
                }

                // Sign-in failed or was cancelled
                if (googleAccount.listener != null) {
                    // The listener gets a null token before the session is cancelled.
                    googleAccount.listener.onToken(null);
                }
                googleAccount.cancel();
            }
        }
    }

    @Override
    public final boolean handleMediaItemNotFound(MediaItemNotFoundException exception, SignInHost.Retry listener) {
        // Returning false tells the caller that no sign-in was started, for example when the error
        // arrives while the activity is paused. Otherwise the result of start is passed back.
        if (!resumed) return false;
        return authController.start(hostAsContext ? this : null, exception, listener);
    }

    @Override
    protected void onActivityResumed() {
        super.onActivityResumed();
        resumed = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityResultHandler = new ActivityResultHandler(this);
    }

    @Override
    public void onDestroy() {
        // Teardown runs in this order, all before super.onDestroy(): release the result handler,
        // drop the controller's activity reference, cancel any running Google session, then clear
        // running.
        if (activityResultHandler != null) {
            activityResultHandler.release();
            activityResultHandler = null;
        }
        if (authController.activity != null) {
            authController.activity.clear();
            authController.activity = null;
        }
        if (authController.running != null && authController.running.googleSignIn != null) {
            authController.running.googleSignIn.cancel();
        }
        authController.running = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        View v;
        // Track Android M permission check callback
        if (requestCode == 1) {
            // For example, grantResults {0, -1} sets the flag true. The loop then hits -1, breaks,
            // and permission_not_granted is shown.
            boolean readPermissionGranted = grantResults.length > 0;
            // Any non-zero entry counts as denied, since PERMISSION_GRANTED is 0. An empty
            // grantResults array (an interrupted request) reports not granted.
            for (int i : grantResults) {
                if (i != 0) {
                    readPermissionGranted = false;
                    break;
                }
            }
            // Request codes other than 1 are ignored. The snackbar is skipped if no content view
            // is found.
            v = findViewById(android.R.id.content);
            if (v != null) {
                Snackbar.make(v, readPermissionGranted ? R.string.permission_granted : R.string.permission_not_granted, Snackbar.LENGTH_LONG).show();
            }
        }
    }

}

/*
 * Robolectric tests that drive the account screens end to end against the backend at API. Each
 * test starts activities through AppHost, fills EditTexts, clicks views and polls with runUntil
 * until the expected activity, dialog, toast or snackbar appears. Helpers send forms straight to
 * the server with OkHttp to register users, fetch sent codes, store subscriptions and read
 * recorded contacts, so server state and UI steps can be checked together. After each test,
 * resetStatics calls zbd on zbn.zbc of the app, empties Constants.google and clears the
 * BillingClient test purchase, since these are static and would carry into the next test.
 */
package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.ui.activity.Account_Details_Tunnel;
import com.valtavo.iprovpn.ui.activity.ForgotPasswordActivity;
import com.valtavo.iprovpn.ui.activity.Get_in_touch_;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Change_Password;
import com.valtavo.iprovpn.ui.activity.Tunnel_Forget_Password;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Need_Help_Inside;
import com.valtavo.iprovpn.ui.activity.SignUpActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Reset_Activity;
import com.valtavo.iprovpn.ui.activity.Tuunel_Signup_Activity;
import com.valtavo.iprovpn.utils.DialogsBox;
import com.valtavo.iprovpn.utils.SessionManager;

import me.philio.pinentry.PinEntryView;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: log in, Google sign-in, sign up, forgot/reset, account details, change password, contact. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Base for every direct request: paths such as api/auth/login and __test/lastCode are appended
     * without a leading slash, so the trailing slash here is required.
     */
    private static final String API = "https://admin.vpn-backend.example/";
    /**
     * One client is shared by every helper; each Response is closed by try-with-resources in the
     * helper that made it.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    @After
    public void resetStatics() {
        zbn.zbc(AppHost.app()).zbd();
        // Cleared so that the marker set by the Google sign-in test does not carry into an email
        // login test.
        Constants.google = "";
        // Null removes the purchase that accountDetailsShowThePaidSubscription installs.
        BillingClient.setTestPurchase(null);
    }

    @Test
    public void signInWithRegisteredUserOpensHomeAndStoresSession() throws Exception {
        // register creates the account over HTTP first, so the UI part of the test only exercises
        // login.
        String e = register("Login User", "secret123");
        AppHost host = new AppHost();
        signIn(host, e, "secret123");
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);

        assertEquals(HomeActivity.class, host.foreground.getClass());
        SessionManager s = new SessionManager(AppHost.app());
        // The session must hold the logged-in flag, the email, the name given at registration and
        // a token.
        assertTrue(s.getLoggedin());
        assertEquals(e, s.gettunnelemail());
        assertEquals("Login User", s.gettunnelname());
        assertNotNull(s.gettunneltoken());
    }

    @Test
    public void wrongPasswordAndUnknownEmailShowTheServersErrorThenRetryLogsIn() throws Exception {
        String e = register("Retry User", "secret123");
        AppHost host = new AppHost();
        Activity login = signIn(host, e, "wrongpass1");
        // A wrong password is reported in a dialog whose txt_verify shows the server's message,
        // while an unknown email further on produces a toast instead; the two errors take
        // different paths.
        host.runUntil(10000, () -> dialogText(R.id.txt_verify) != null);
        assertEquals("The password you entered is incorrect.", dialogText(R.id.txt_verify));
        // Dismissing the dialog leaves the same login activity in front, so its fields can be
        // refilled in place.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));

        // nanoTime gives an address that no earlier run can have registered.
        fill(login, R.id.email, "nobody" + System.nanoTime() + "@mail.com");
        click(login.findViewById(R.id.signin));
        host.runUntil(10000, () -> "No account was found with this email address.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No account was found with this email address.", ShadowToast.getTextOfLatestToast());
        // The failed attempt must not have navigated anywhere.
        assertSame(login, host.foreground);

        // The same activity instance then logs in, showing that the failures left it usable.
        fill(login, R.id.email, e);
        fill(login, R.id.pass, "secret123");
        click(login.findViewById(R.id.signin));
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
    }

    @Test
    public void emptyFieldsAreRefusedWithTheCodesMessages() {
        AppHost host = new AppHost().start(Tunnel_Login_Activity.class);
        Activity login = host.foreground;
        // With both fields empty the email check runs first: the toast and the field error both
        // appear and the password is not checked yet.
        click(login.findViewById(R.id.signin));
        assertEquals("Enter Email Address", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter Email", ((EditText) login.findViewById(R.id.email)).getError().toString());
        fill(login, R.id.email, "someone@mail.com");
        click(login.findViewById(R.id.signin));
        assertEquals("Enter Password", ShadowToast.getTextOfLatestToast());
        // Runs a second so that any start the click had queued would have happened before
        // asserting that none did.
        host.run(1000);
        assertSame(login, host.foreground);
        assertFalse(new SessionManager(AppHost.app()).getLoggedin());
    }

    @Test
    public void loginLinksOpenHelpForgotSignUpAndGuestHome() {
        AppHost host = new AppHost().start(Tunnel_Login_Activity.class);
        Activity login = host.foreground;
        // nextStarted clicks and reads the intent the activity asked to start without launching
        // it, so login stays the activity for each link.
        assertEquals(Get_in_touch_.class.getName(), nextStarted(login, R.id.help));
        assertEquals(Tunnel_Forget_Password.class.getName(), nextStarted(login, R.id.forget_pass));
        assertEquals(Tuunel_Signup_Activity.class.getName(), nextStarted(login, R.id.signup));
        // trial_home opens the home without logging in, as the session check afterwards confirms.
        assertEquals(HomeActivity.class.getName(), nextStarted(login, R.id.trial_home));
        assertFalse(new SessionManager(AppHost.app()).getLoggedin());
    }

    @Test
    public void googleSignInLogsInThroughSocialLogin() throws Exception {
        AppHost host = new AppHost().start(Tunnel_Login_Activity.class);
        Activity login = host.foreground;
        click(login.findViewById(R.id.google_sign));
        // The Google button starts the sign-in activity for a result; its intent is kept to answer
        // that request.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;

        // The account service signs the user in: it stores the account and answers with it.
        String e = "gina" + System.nanoTime() + "@gmail.com", googleId = "g" + System.nanoTime();
        // googleId goes in as the account's identifier, the given name is Gina and expirationTime
        // lies 3600 seconds past the current time in seconds.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", "1087").put("email", e).put("displayName", "Gina Green").put("givenName", "Gina")
                .put("familyName", "Green").put("obfuscatedIdentifier", googleId)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("email").put("profile")).toString());
        zbn.zbc(login).zbe(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build(), account);
        // Delivering RESULT_OK with the account and a success status completes the pending request
        // as the sign-in activity would.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);

        assertEquals(HomeActivity.class, host.foreground.getClass());
        SessionManager s = new SessionManager(AppHost.app());
        assertTrue(s.getLoggedin());
        assertEquals(e, s.gettunnelemail());
        // The stored name is the given name, not the display name.
        assertEquals("Gina", s.gettunnelname());
        // The Google identifier becomes the stored password login.
        assertEquals(googleId, s.getPasswordLogin());
        assertEquals("google", Constants.google);
    }

    @Test
    public void signUpShowsTheVerificationDialogAndTheNewUserCanLogIn() {
        AppHost host = new AppHost().start(Tunnel_Login_Activity.class);
        click(host.foreground.findViewById(R.id.signup));
        host.runUntil(5000, () -> host.foreground instanceof Tuunel_Signup_Activity);
        Activity signUp = host.foreground;
        String e = "new" + System.nanoTime() + "@mail.com";
        fill(signUp, R.id.firstname, "Nora Newman");
        fill(signUp, R.id.email, e);
        fill(signUp, R.id.pass, "password1");
        fill(signUp, R.id.cnfrm_pass, "password1");
        click(signUp.findViewById(R.id.sign_up));
        host.runUntil(10000, () -> dialogText(R.id.txt_verify) != null);
        // The confirmation includes the new address, so the dialog shows the account was created
        // under it.
        assertEquals("Your account has been created. You can now log in with " + e + ".", dialogText(R.id.txt_verify));

        // OK on the dialog must lead back to the login screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Login_Activity);
        Activity login = host.foreground;
        fill(login, R.id.email, e);
        fill(login, R.id.pass, "password1");
        click(login.findViewById(R.id.signin));
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
        // The name comes back from the server after login and must match the full name given at
        // sign-up.
        assertEquals("Nora Newman", new SessionManager(AppHost.app()).gettunnelname());
    }

    @Test
    public void forgotPasswordSendsACodeAndResetsThePassword() throws Exception {
        String e = register("Forgetful User", "oldpass123");
        AppHost host = new AppHost().start(Tunnel_Login_Activity.class);
        click(host.foreground.findViewById(R.id.forget_pass));
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Forget_Password);
        Activity forgot = host.foreground;
        fill(forgot, R.id.email, e);
        // The forgot screen uses the signin id for its send button.
        click(forgot.findViewById(R.id.signin));
        View code = forgot.findViewById(R.id.secure_layout);
        // The code entry area appears only once the server has accepted the address.
        host.runUntil(10000, () -> code.getVisibility() == View.VISIBLE);
        TextView timer = forgot.findViewById(R.id.txt_code);
        // A countdown starts when the code is sent; until it ends, resend is not clickable.
        assertTrue(timer.getText().toString().startsWith("Code can be resend after 00:"));
        assertFalse(forgot.findViewById(R.id.resend_code).isClickable());
        // Advancing the main looper 30 seconds of device time ends the countdown without a
        // real-time wait, after which resend becomes clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(forgot.findViewById(R.id.resend_code).isClickable());

        ((PinEntryView) forgot.findViewById(R.id.pin_entry)).setText(lastCode(e));
        // lastCode reads from the server the code it sent to this address, which has just been
        // typed into the pin entry.
        click(forgot.findViewById(R.id.btn_verify));
        host.runUntil(10000, () -> host.foreground instanceof Tunnel_Reset_Activity);
        Activity reset = host.foreground;
        // The reset screen receives the email and a token from the verify step in its intent
        // extras.
        assertEquals(e, reset.getIntent().getStringExtra("email"));
        assertNotNull(reset.getIntent().getStringExtra("token"));
        fill(reset, R.id.pass, "newpass123");
        fill(reset, R.id.cnfrm_pass, "newpass123");
        click(reset.findViewById(R.id.signin));
        host.runUntil(10000, () -> host.foreground instanceof Tunnel_Login_Activity);

        assertEquals(Tunnel_Login_Activity.class, host.foreground.getClass());
        // Direct logins confirm the server now accepts only the new password: 200 for it, 401 for
        // the old one.
        assertEquals(200, post("api/auth/login", null, "email", e, "password", "newpass123"));
        assertEquals(401, post("api/auth/login", null, "email", e, "password", "oldpass123"));
    }

    @Test
    public void accountDetailsShowTrialAndChangePasswordReturnsThere() throws Exception {
        String e = register("Account Holder", "firstpass1");
        AppHost host = new AppHost();
        signIn(host, e, "firstpass1");
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        click(host.foreground.findViewById(R.id.account_details));
        host.runUntil(5000, () -> host.foreground instanceof Account_Details_Tunnel);
        Activity account = host.foreground;
        // txt_email is taken from the com.valtavo.tunnelghost R class, not from this package's R.
        assertEquals(e, text(account, com.valtavo.tunnelghost.R.id.txt_email));
        assertEquals("Account Holder", text(account, R.id.txt_username));
        // A new account with no purchase shows Trial and a dashed date placeholder.
        assertEquals("Trial", text(account, R.id.status_subs));
        assertEquals("----", text(account, R.id.txt_date));

        click(account.findViewById(R.id.change_pass));
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Change_Password);
        Activity change = host.foreground;
        fill(change, R.id.prev_pass, "firstpass1");
        fill(change, R.id.pass, "secondpass2");
        fill(change, R.id.cnfrm_pass, "secondpass2");
        click(change.findViewById(R.id.signin));
        // The wait needs a new details instance, so the one opened before the change cannot
        // satisfy it.
        host.runUntil(10000, () -> host.foreground instanceof Account_Details_Tunnel && host.foreground != account);

        assertEquals(Account_Details_Tunnel.class, host.foreground.getClass());
        // As in the reset test, only the new password now logs in.
        assertEquals(200, post("api/auth/login", null, "email", e, "password", "secondpass2"));
        assertEquals(401, post("api/auth/login", null, "email", e, "password", "firstpass1"));
    }

    @Test
    public void accountDetailsShowThePaidSubscription() throws Exception {
        String e = register("Paying Person", "paidpass1");
        // The order id is unique per run, so the stored subscription is a new one.
        String order = "GPA." + System.nanoTime();
        // One JSON text goes to the server as transaction_data and into the Purchase given to
        // BillingClient, so both describe the same order.
        String data = new JSONObject().put("orderId", order).put("productId", "com.tunnelghost.submonthly")
                .put("purchaseToken", "tok" + order).put("purchaseState", 0).put("acknowledged", true).toString();
        // A token from a direct login authorises the subscription store call.
        String token = new JSONObject(call("api/auth/login", null, "email", e, "password", "paidpass1"))
                .getJSONObject("response").getJSONObject("data").getString("token");
        call("api/subscription/store", token, "package_id", "com.tunnelghost.submonthly",
                "transaction_id", order, "device_type", "android", "transaction_data", data);
        // Installed before sign-in and cleared by resetStatics after the test.
        BillingClient.setTestPurchase(new Purchase(data, "sig"));

        AppHost host = new AppHost();
        signIn(host, e, "paidpass1");
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        // An extra 1.5 seconds after reaching home lets the work that follows it finish before
        // account details are opened.
        host.run(1500);
        click(host.foreground.findViewById(R.id.account_details));
        host.runUntil(5000, () -> host.foreground instanceof Account_Details_Tunnel);
        Activity account = host.foreground;
        assertEquals("monthly", text(account, R.id.status_subs));
        assertEquals("Premium", text(account, R.id.txt_package));
        // The date text must be two yyyy-MM-dd dates joined by a spaced hyphen.
        assertTrue(text(account, R.id.txt_date).matches("\\d{4}-\\d{2}-\\d{2} - \\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void contactFormsSendTheMessageAndShowTheServersReply() throws Exception {
        String reply = "Thank you for contacting us. We will get back to you soon.";
        AppHost host = new AppHost().start(Tunnel_Login_Activity.class);
        click(host.foreground.findViewById(R.id.help));
        host.runUntil(5000, () -> host.foreground instanceof Get_in_touch_);
        // The outside and inside forms share view ids, so one helper fills both and returns the
        // address it used.
        String e1 = sendContact(host, "Outside " + System.nanoTime());
        assertEquals(reply, dialogText(R.id.verify));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // OK on the outside form returns to login; on the inside form, OK leads to home.
        host.runUntil(5000, () -> host.foreground instanceof Tunnel_Login_Activity);

        // The inside help screen is started directly, without signing in.
        host.start(Tunnel_Need_Help_Inside.class);
        String e2 = sendContact(host, "Inside " + System.nanoTime());
        assertEquals(reply, dialogText(R.id.verify));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        host.runUntil(5000, () -> host.foreground instanceof HomeActivity);

        // The server's contact records are read back, and both messages are found by their unique
        // addresses.
        String contacts = get("__test/records?type=contact");
        assertTrue(contacts.contains(e1) && contacts.contains(e2));
    }

    /**
     * The UnshownAds shadow replaces InterstitialAd; instrumentedPackages has Robolectric
     * instrument that package so the shadow applies.
     */
    @Test
    @Config(shadows = UnshownAds.class, instrumentedPackages = "com.google.android.gms.ads.interstitial")
    public void signInLogsInWhenTheAdFailsToShowOrToLoad() throws Exception {
        String e = register("Adless User", "secret123");
        AppHost host = new AppHost();
        signIn(host, e, "secret123");
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());

        // The first login had an ad that loaded and then failed to show; from here on the ad fails
        // to load.
        UnshownAds.loads = false;
        try {
            signIn(host, e, "secret123");
            host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
            assertEquals(HomeActivity.class, host.foreground.getClass());
        } finally {
            UnshownAds.loads = true;
        }
    }

    @Test
    public void resetAndSignUpThatTheServerRefusesShowAnError() throws Exception {
        AppHost host = new AppHost().start(ForgotPasswordActivity.class);
        Activity forgot = host.foreground;
        // __test/fail makes the server answer 500 on the given path; the same call without a
        // status, in finally, clears it.
        post("__test/fail", null, "path", "v1/reset-password", "status", "500");
        post("__test/fail", null, "path", "v1/signup", "status", "500");
        // Both screens show the string resource error as their message.
        String error = forgot.getString(R.string.error);
        try {
            fill(forgot, R.id.etEmail, "someone@mail.com");
            click(forgot.findViewById(R.id.tvReset));
            host.runUntil(10000, () -> snackbar(forgot) != null);
            // The reset snackbar only has to begin with the error text, while the sign-up one must
            // equal it exactly.
            assertTrue(snackbar(forgot).startsWith(error));
            // The progress dialog must be dismissed on failure rather than left showing.
            assertFalse(DialogsBox.progressDialog.isShowing());

            host.start(SignUpActivity.class);
            Activity signUp = host.foreground;
            fill(signUp, R.id.etName, "Sam Signer");
            fill(signUp, R.id.etEmail, "sam@mail.com");
            click(signUp.findViewById(R.id.tvRegister));
            host.runUntil(10000, () -> snackbar(signUp) != null);
            assertEquals(error, snackbar(signUp));
            assertFalse(DialogsBox.progressDialog.isShowing());
        } finally {
            post("__test/fail", null, "path", "v1/reset-password");
            post("__test/fail", null, "path", "v1/signup");
        }
    }

    @Test
    public void addressWithSubdomainsDigitsAndHyphenSignsUpGetsACodeAndLogsIn() {
        // A hyphen, a digit and capitals in the domain must pass the email checks of the sign-up,
        // forgot and login screens.
        String e = "max" + System.nanoTime() + "@post-2.Mail.example";
        AppHost host = new AppHost().start(Tuunel_Signup_Activity.class);
        Activity signUp = host.foreground;
        fill(signUp, R.id.firstname, "Max Power");
        fill(signUp, R.id.email, e);
        fill(signUp, R.id.pass, "password1");
        fill(signUp, R.id.cnfrm_pass, "password1");
        click(signUp.findViewById(R.id.sign_up));
        host.runUntil(10000, () -> dialogText(R.id.txt_verify) != null);
        assertTrue(dialogText(R.id.txt_verify).startsWith("Your account has been created."));

        host.start(Tunnel_Forget_Password.class);
        Activity forgot = host.foreground;
        fill(forgot, R.id.email, e);
        click(forgot.findViewById(R.id.signin));
        View code = forgot.findViewById(R.id.secure_layout);
        host.runUntil(10000, () -> code.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, code.getVisibility());

        // signIn starts a fresh login screen even though the forgot screen is in front.
        signIn(host, e, "password1");
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
    }

    /** The ads SDK when its ad cannot be shown: an ad loads (none while loads is false) and fails to show. */
    @Implements(InterstitialAd.class)
    public static class UnshownAds {
        /**
         * Static so the test can switch it between two sign-ins; load is static and has no shadow
         * instance to read it from.
         */
        static boolean loads = true;
        /**
         * Robolectric injects the InterstitialAd this shadow belongs to, so show() can reach the
         * callback the app set on it.
         */
        @RealObject
        InterstitialAd ad;

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
            // Answers are posted to the main looper, so they arrive later, while runUntil idles
            // the looper, not inside load itself.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Shadow.newInstanceOf builds an InterstitialAd without running its constructor;
                // its show() then runs this shadow's code.
                if (loads) callback.onAdLoaded(Shadow.newInstanceOf(InterstitialAd.class));
                else callback.onAdFailedToLoad(new LoadAdError());
            });
        }

        @Implementation
        protected void show(Activity activity) {
            // The failure goes to the app's own full-screen callback, which must still carry the
            // login through to home.
            new Handler(Looper.getMainLooper()).post(() -> ad.getFullScreenContentCallback().onAdFailedToShowFullScreenContent(new AdError()));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String sendContact(AppHost host, String message) {
        // Works on whichever contact form is in front; the address is returned so callers can find
        // the stored record.
        Activity form = host.foreground;
        // Plus sign, capitals, digits and a hyphen in subdomains: a valid address that is sent.
        String e = "Jane.Doe+vpn" + System.nanoTime() + "@Mail-2.Example.co.uk";
        fill(form, R.id.name, "Asking Person");
        fill(form, R.id.email, e);
        fill(form, R.id.txt_msg, message);
        click(form.findViewById(R.id.send_msg));
        // Returns once the reply dialog shows its verify text; on timeout it returns anyway and
        // leaves the failure to the caller's assertions.
        host.runUntil(10000, () -> dialogText(R.id.verify) != null);
        return e;
    }

    /**
     * A new login activity is started each time rather than reusing one in front, and it is
     * returned without waiting for the result.
     */
    private static Activity signIn(AppHost host, String email, String pass) {
        host.start(Tunnel_Login_Activity.class);
        Activity login = host.foreground;
        fill(login, R.id.email, email);
        fill(login, R.id.pass, pass);
        click(login.findViewById(R.id.signin));
        return login;
    }

    private static String nextStarted(Activity a, int id) {
        click(a.findViewById(id));
        // The next start request recorded on the activity's shadow is read; a click that starts
        // nothing gives null and the call fails.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void fill(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void click(View v) {
        // performClick returns false when no click listener is set, so a button that does nothing
        // fails the test here.
        assertTrue(v.performClick());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Text of the snackbar on the activity's screen, else null. */
    private static String snackbar(Activity a) {
        // snackbar_text is the Material Snackbar's text view id, searched for in the whole window.
        TextView t = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** Text of a visible view in the dialog showing now, else null. */
    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so a dismissed one still kept as the latest gives null.
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        // isShown also needs every parent to be visible, so hidden text in a dialog layout gives
        // null.
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    private static String register(String name, String pass) throws Exception {
        // nanoTime makes each call's address distinct.
        String e = "user" + System.nanoTime() + "@mail.com";
        // Registration must return 200, so a setup failure surfaces here rather than at login.
        assertEquals(200, post("api/auth/register", null, "full_name", name, "email", e, "password", pass));
        return e;
    }

    private static String lastCode(String email) throws Exception {
        // Reads the code field of the server's JSON answer for that address.
        return new JSONObject(get("__test/lastCode?email=" + email)).getString("code");
    }

    /**
     * Only the status is returned, so callers can expect failures such as 401; the body is
     * discarded.
     */
    private static int post(String path, String token, String... kv) throws Exception {
        try (Response res = HTTP.newCall(request(path, token, kv)).execute()) {
            return res.code();
        }
    }

    /** Posts a form that must succeed; returns the answer's body. */
    private static String call(String path, String token, String... kv) throws Exception {
        try (Response res = HTTP.newCall(request(path, token, kv)).execute()) {
            // The status is checked before the body is read, so a failed call never hands back an
            // error body.
            assertEquals(200, res.code());
            return res.body().string();
        }
    }

    private static Request request(String path, String token, String... kv) {
        FormBody.Builder form = new FormBody.Builder();
        // kv holds names and values in turn: "email", e, "password", p gives two fields, and an
        // odd count fails on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request.Builder r = new Request.Builder().url(API + path).post(form.build());
        // The Bearer header is added only when a token is given; null sends no Authorization
        // header.
        if (token != null) r.header("Authorization", "Bearer " + token);
        return r.build();
    }

    private static String get(String path) throws Exception {
        // A plain GET with no status check: the body is returned whatever the code.
        try (Response res = HTTP.newCall(new Request.Builder().url(API + path).build()).execute()) {
            return res.body().string();
        }
    }
}

/*
 * Shared base for the app's Robolectric tests, all of which talk to one backend replacement held
 * by AppTestRunner. waitFor is the pump the other helpers rest on: it runs the main looper's
 * queued work and sleeps so io threads can answer, until a condition holds or 10 s pass.
 * nextStarted, tapFirstRow and login drive real screens with it and take each started intent off
 * the activity's queue. api posts JSON straight to the backend's HTTP port, as another device
 * would.
 */
package com.velrero.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import cn.kt.baselib.fragment.RecyclerFragment;
import com.soltafen.user.ui.user.LoginActivity;
import com.soltafen.user.ui.user.PerfectLoginInfoActivity;
import com.soltafen.user.ui.user.ValidCodeActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend replacement is running, and the main looper can be driven until a condition holds. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /**
     * Every test instance gets the same runner-held backend, so users and SMS codes persist
     * between tests; each test therefore uses its own phone number.
     */
    protected final Backend backend = AppTestRunner.backend();

    /** Lets the main looper and the io threads work until the condition holds (at most 10 s). */
    protected static void waitFor(BooleanSupplier condition) {
        // A condition that is already true returns before any idling. The deadline is checked only
        // after a failed check, and callers may catch the AssertionError it throws to retry.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Runs the tasks posted to the main looper; the 20 ms sleep after it gives other
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The next activity the given one started (waits for it), taken off its list. */
    protected static Intent nextStarted(Activity from) {
        // Peeking first keeps the wait from consuming the intent; the get then removes it, so a
        // second call returns the activity started after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the list on the given pager page (-1: the only list) to fill, taps its first row and returns the screen it opens. */
    protected static Intent tapFirstRow(FragmentActivity a, int page) {
        // Page numbers start at 0 while the fragments' "type" argument starts at 1, so page 0
        // matches type 1. With -1 the first RecyclerFragment found is used, and finding none makes
        // get() throw.
        RecyclerFragment list = (RecyclerFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecyclerFragment && (page < 0 || f.getArguments().getInt("type") == page + 1)).findFirst().get();
        // a row besides the load-more footer
        waitFor(() -> list.getView() != null && list.getUserVisibleHint() && list.getRecyclerLayout().getMRecyclerView().getAdapter().getItemCount() > 1);
        RecyclerView rv = list.getRecyclerLayout().getMRecyclerView();
        // Each round measures the list at exactly 1000 by 2000 pixels and lays it out, so a holder
        // for row 0 exists to click. The wait also requires that no adapter updates are pending.
        waitFor(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1000, 2000);
            return rv.findViewHolderForAdapterPosition(0) != null && !rv.hasPendingAdapterUpdates();
        });
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        return nextStarted(a);
    }

    /**
     * Signs in as a person would: phone on LoginActivity, then the SMS code the backend sent on ValidCodeActivity (and the
     * nickname step of PerfectLoginInfoActivity for a new phone), until the app has stored the login.
     * Returns the user id the backend holds for the phone.
     */
    protected String login(String phone) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) login.get().findViewById(R.id.et_phone)).setText(phone);
        login.get().findViewById(R.id.tv_protocol_agree).performClick();
        waitFor(() -> login.get().findViewById(R.id.tv_next).isEnabled());
        login.get().findViewById(R.id.tv_next).performClick();
        ActivityController<ValidCodeActivity> valid = Robolectric.buildActivity(ValidCodeActivity.class, nextStarted(login.get())).setup();
        ((TextView) valid.get().findViewById(R.id.et_code)).setText(backend.lastSmsCode(phone));
        // A known user's code screen finishes by itself, while a new phone leads on to
        // PerfectLoginInfoActivity; waiting for either tells which path was taken.
        waitFor(() -> valid.get().isFinishing() || shadowOf(valid.get()).peekNextStartedActivity() != null);
        ActivityController<PerfectLoginInfoActivity> perfect = null;
        if (!valid.get().isFinishing()) {
            perfect = Robolectric.buildActivity(PerfectLoginInfoActivity.class, nextStarted(valid.get())).setup();
            PerfectLoginInfoActivity p = perfect.get();
            p.findViewById(R.id.tv_next).performClick();
            waitFor(p::isFinishing);
            perfect.destroy();
        }
        valid.destroy();
        login.destroy();
        return backend.userByPhone(phone).get("id").getAsString();
    }

    /** A call to the backend as another party (another phone, the wallet, the call screen) would make it; returns "data". */
    protected static JsonElement api(String path, Object... kv) {
        JsonObject body = new JsonObject();
        // Arguments alternate key and value: api("p", "id", 5) sends {"id":5}. Keys must be
        // Strings, each value goes through Gson, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int k = 0; k < kv.length; k += 2) body.add((String) kv[k], new Gson().toJsonTree(kv[k + 1]));
        try {
            // Port 18080 is the first port AppTestRunner starts the backend on. setDoOutput turns
            // the request into a POST.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject env = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A non-zero "code" fails the test with the path and the whole answer. An HTTP error
            // status surfaces as an IOException from getInputStream and also fails the test.
            if (env.get("code").getAsInt() != 0) throw new AssertionError(path + " -> " + env);
            return env.get("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

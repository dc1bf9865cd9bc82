/*
 * Helpers for the account screens. open taps a view and builds the activity the tap started; type
 * and text write and read TextViews. dialog waits for a tagged dialog fragment, and loginElsewhere
 * signs a phone in through the HTTP API as a second device.
 */
package com.velrero.user.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrero.user.AppTest;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Screens of the account area, reached as a person reaches them. */
abstract class AccountTest extends AppTest {

    /** Clicks the view and opens the activity it started, which must be of the expected class. */
    static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
        from.findViewById(id).performClick();
        // Building with the started intent passes on its extras, so the new screen sees what the
        // tap sent; setup takes the screen to resumed.
        Intent next = nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view of the dialog fragment shown under this tag, once it is there. */
    static View dialog(FragmentActivity a, String tag) {
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment must also have created its view, or the caller's findViewById would
            // have nothing to search.
            return f != null && f.getView() != null;
        });
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }


    /** Signs in on another phone (SMS code and "user/auth"), optionally binding WeChat ids; returns the login answer. */
    JsonObject loginElsewhere(String phone, String openId) {
        // The SMS request makes the backend record a code, which user/auth then presents; openId
        // is sent as unionId too.
        api("smsRecord/sendSms", "phone", phone, "areaNo", "86", "codeType", "0");
        return api("user/auth", "phone", phone, "areaNo", "86", "code", backend.lastSmsCode(phone), "openId", openId, "unionId", openId)
                .getAsJsonObject();
    }
}

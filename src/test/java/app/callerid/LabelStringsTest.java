/*
 * Checks that the loading screen EEALoadingActivity shows before the opt-in takes its texts from
 * the default locale. Each run sets Locale.setDefault, creates the activity with Robolectric, and
 * walks the decor view tree to collect every TextView's text. The @After step restores the locale
 * captured when the test object was built, so later tests see the original default.
 */
package app.callerid;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calldorado.permissions.EEALoadingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LabelStringsTest {

    /**
     * Captured at construction, before any test changes the default locale.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    /**
     * Depth-first walk. The two checks are independent, so a view that is both kinds adds its own
     * text and then its children's, in child order.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The texts of the loading screen before the opt-in, shown in the given device language. */
    private static List<String> loadingScreenIn(String language) {
        Locale.setDefault(new Locale(language));
        // Only create() runs, so texts set in later lifecycle steps such as start or resume are
        // not collected.
        EEALoadingActivity activity = Robolectric.buildActivity(EEALoadingActivity.class).create().get();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void theLoadingScreenShowsTheDeviceLanguagesTexts() {
        List<String> lt = loadingScreenIn("lt");
        // The whole list serves as the failure message, so a failing run shows every text that was
        // found.
        assertTrue(lt.toString(), lt.contains("Dėkojame, kad parsisiuntėte šią programėlę."));
        assertTrue(lt.contains("Pabandykite dar kartą"));

        List<String> sl = loadingScreenIn("sl");
        assertTrue(sl.toString(), sl.contains("Za delovanje morate sprejeti naslednje pogoje in določila."));
        assertTrue(sl.contains("Priprava aplikacije ..."));

        assertTrue(loadingScreenIn("en").contains("Thank you for downloading this app."));
    }
}

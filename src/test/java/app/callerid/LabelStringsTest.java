package app.callerid;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LabelStringsTest {

    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    private LabelStrings in(String language) {
        Locale.setDefault(new Locale(language));
        Context context = RuntimeEnvironment.getApplication();
        return LabelStrings.getInstance(context);
    }

    @Test
    public void textsFollowTheDeviceLanguageAndFallBackToEnglish() {
        LabelStrings lt = in("lt");
        assertEquals("Pabandykite dar kartą", lt.tryAgainButton);
        assertEquals("Dėkojame, kad parsisiuntėte šią programėlę.", lt.loadingHeader);
        assertEquals("Call blocking", lt.callBlockingTitle);

        LabelStrings sl = in("sl");
        assertEquals("Za delovanje morate sprejeti naslednje pogoje in določila.", sl.loadingTitle);
        assertEquals("sprejeti", sl.loadingTitleHighlight);
        assertEquals("Blokiranje klicev", sl.callBlockingTitle);

        assertEquals("Call blocking", in("en").callBlockingTitle);
    }
}

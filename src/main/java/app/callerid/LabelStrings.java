/*
 * Supplies the user-facing texts: the public fields carry English initial values, and getInstance
 * returns one cached object chosen by the default locale's language. forLanguage maps a language
 * code to a subclass instance and falls back to a plain English object. The cache is rebuilt
 * whenever the default language differs from the one it was built for. The returned object is
 * shared, so its public fields act as global state for the current language.
 */
package app.callerid;

import android.content.Context;

import java.util.Locale;

/**
 * The SDK's texts. The fields hold English; a language class (a BDP.ConsentStringsBase, so a
 * LabelStrings too) assigns its own texts to the same fields after this constructor has run, so
 * a text it lacks stays English. getInstance and get give the texts of the device language.
 */
public class LabelStrings {

    /**
     * Holds the object last built together with the language code it was built for. Both fields
     * change together, only inside the synchronized getInstance.
     */
    private static LabelStrings instance;
    private static String instanceLanguage;

    public String loadingHeader = "Thank you for downloading this app.";
    public String loadingHeaderAlt = "Due to new EU regulations, we have updated our terms.";
    public String loadingTitle = "To function, please accept the following terms and conditions.";
    public String loadingTitleHighlight = "accept";
    public String loadingTitleAlt = "Please review and accept to keep using this app.";
    public String loadingTitleHighlightAlt = "accept";
    public String loadingMessage = "Preparing app...";
    public String loadingMessageAlt = "Preparing terms...";
    public String loadingFooter = "This app will not use or collect any data that can identify you.";
    public String tryAgainButton = "Try again";
    public String unknownStatus = "Unknown number";
    public String noResultStatus = "No results due to poor network coverage.";
    public String defaultName = "Unknown";
    public String defaultImage = "default";
    public String unknownLabel = "Unknown contact";
    public String anonymousLabel = "Anonymous";
    public String privateLabel = "Private";
    public String hiddenLabel = "Hidden";
    public String unknownCaller = "Unknown caller";
    public String unknownNumber = "Unknown number";
    public String privateNumber = "Private number...";
    public String hiddenNumber = "Hidden number";
    public String spamLabel = "SPAM caller";
    public String callDescription = "Call";
    public String licenseText = "This app uses open-source software under the Apache License 2.0: the Android Support Library, Volley, Picasso and libphonenumber.";
    public String callBlockingTitle = "Call blocking";
    public String blockOptionsHeader = "What to block";
    public String howToBlockLabel = "How to block";
    public String myListLabel = "My list";
    public String hiddenNumbersLabel = "Hidden numbers";
    public String hiddenNumbersDescription = "Callers who show their number as unknown";
    public String internationalNumbersLabel = "International numbers";
    public String internationalNumbersDescription = "Callers with a country prefix other than your own";
    public String blockNewNumberLabel = "Block number";
    public String contactBlockLabel = "Contact";
    public String lastNumberBlockLabel = "Call log";
    public String prefixBlockLabel = "Prefix";
    public String userBlockLabel = "Manual";
    public String selectCountryTitle = "Select country";
    public String searchHint = "Filter country or number";
    public String blockedListTitle = "My blocked numbers";
    public String blockedListHeader = "Blocked numbers";
    public String callCountTodayLabel = "Number of calls with xxx today: ";
    public String callCountWeekLabel = "Number of calls with xxx this week: ";
    public String callCountMonthLabel = "Number of calls with xxx this month: ";
    public String callDurationTodayLabel = "Minutes of calls with xxx today: ";
    public String callDurationWeekLabel = "Minutes of calls with xxx this week: ";
    public String callDurationMonthLabel = "Minutes of calls with xxx this month: ";
    public String callDurationTotalLabel = "Total minutes of calls with xxx: ";

    /**
     * Protected, so outside code obtains texts through getInstance or get instead of building its
     * own copy.
     */
    protected LabelStrings() {
    }

    /**
     * Reads Locale.getDefault() on every call, so a locale change takes effect on the next call.
     * Only one object is cached: switching from et to lt and back to et builds a new object each
     * time. The method is synchronized on the class, so two concurrent first calls cannot build
     * two objects or leave instance and instanceLanguage mismatched. The context argument is not
     * used.
     */
    public static synchronized LabelStrings getInstance(Context context) {
        String language = Locale.getDefault().getLanguage();
        if (instance == null || !language.equals(instanceLanguage)) {
            instance = forLanguage(language);
            instanceLanguage = language;
        }
        return instance;
    }

    /**
     * An alias that returns the same cached object as getInstance.
     */
    public static LabelStrings get(Context context) { return getInstance(context); }

    private static LabelStrings forLanguage(String language) {
        // Keyed on the bare language code, so all region variants of a language share one object.
        // Both in and id map to the same class because Java's Locale has reported Indonesian under
        // either code. Any other code gets a plain LabelStrings holding only English.
        switch (language) {
            case "et": return new EstonianStrings();
            case "lt": return new LithuanianStrings();
            case "bg": return new ConsentStrings();
            case "sl": return new SloveneStrings();
            case "in":
            case "id": return new CallerIdStrings();
            default: return new LabelStrings();
        }
    }
}

/*
 * Supplies the Lithuanian consent and data-screen texts by overwriting, in its constructor, every
 * text field that it sets on the inherited base.
 */
package app.callerid;

/**
 * Lithuanian texts for the consent and data screens. Each field is set after super(), so these
 * values replace whatever the base constructor put there. loadingTitleHighlight and loadingTitleHighlightAlt hold the
 * same word.
 */
final class LithuanianStrings extends BDP.ConsentStringsBase {

    /**
     * Only the base's own constructor runs before these assignments, so any field set here ends
     * with the Lithuanian value. Any field not listed keeps the base value.
     */
    protected LithuanianStrings()   {
        super();
        dataTitle = "Duomenys";
        adPersonalizationTitle = "Reklamų asmeninimas";
        adPersonalizationSummary = "Tegu rodoma reklama būna jums aktualesnė.";
        deleteDataTitle = "Ištrinti duomenis ir turinį";
        deleteDataSummary = "Pašalinti visus duomenis ir turinį iš šios programėlės. Atkreipkite dėmesį, kad šitaip nustatysite programėlę iš naujo ir ištrinsite visus duomenis.";
        personalizeAdsTitle = "Ar pritaikyti reklamų asmeninimą?";
        personalizeAdsMessage = "Tęsdami galite nustatyti asmeninių reklamų pasirinkimus.";
        deleteDataConfirmMessage = "Ar tikrai? Jei tęsite, visi duomenys ir turinys bus ištrinti. Daugiau negalėsime jums teikti savo paslaugų ir norėdami toliau naudotis šia programėle, turėsite patvirtinti.";
        deleteButton = "IŠTRINTI";
        cancelButton = "ATŠAUKTI";
        loadingMessage = "Programėlė rengiama...";
        loadingMessageAlt = "Sąlygos rengiamos...";
        loadingHeader = "Dėkojame, kad parsisiuntėte šią programėlę.";
        loadingTitle = "Kad programėlė veiktų, patvirtinkite tolesnes sąlygas";
        loadingFooter = "Ši programėlė nenaudos ir nerinks jokių duomenų, kuriuos būtų galima kaip nors panaudoti jūsų identifikavimui.";
        loadingHeaderAlt = "Dėl naujųjų ES reglamentų, atnaujinome savo sąlygas.";
        loadingTitleAlt = "Peržiūrėkite ir patvirtinkite, kad galėtumėte toliau naudoti šią programėlę.";
        acceptTermsRequired = "Kad ši programėlė veiktų, patvirtinkite sąlygas.";
        tryAgainButton = "Pabandykite dar kartą";
        declineButton = "Atmesti";
        continueButton = "TĘSTI";
        // The word "patvirtinkite" occurs in both loadingTitle and loadingTitleAlt, which is why
        // the two highlight fields can share it.
        loadingTitleHighlight = "patvirtinkite";
        loadingTitleHighlightAlt = "patvirtinkite";
    }
}

/*
 * Supplies the Estonian consent and data-screen texts by overwriting, in its constructor, every
 * text field that it sets on the inherited base.
 */
package app.callerid;

/**
 * Estonian texts for the consent and data screens. Each field is set after super(), so these
 * values replace whatever the base constructor put there. loadingTitleHighlight and loadingTitleHighlightAlt hold the
 * same word.
 */
final class EstonianStrings extends BDP.ConsentStringsBase {

    /**
     * Only the base's own constructor runs before these assignments, so any field set here ends
     * with the Estonian value. Any field not listed keeps the base value.
     */
    protected EstonianStrings()   {
        super();
        dataTitle = "Andmed";
        adPersonalizationTitle = "Reklaamide isikupärastamine";
        adPersonalizationSummary = "Muutke kuvatavad reklaamid endale sobivaks.";
        deleteDataTitle = "Andmete ja sisu kustutamine";
        deleteDataSummary = "Eemaldage kõik oma andmed ja sisu sellest rakendusest. NB! See lähtestab rakenduse ja kustutab kõik andmed.";
        personalizeAdsTitle = "Kohandada reklaame?";
        personalizeAdsMessage = "Jätkates saate märkida oma eelistused, et teile kuvataks isikupärastatud reklaame.";
        deleteDataConfirmMessage = "Kas olete kindel? Jätkates kustutatakse kõik andmed ja sisu. Me ei saa teile enam oma teenuseid pakkuda. Rakenduse edasi kasutamiseks peate reklaamidega nõustuma.";
        deleteButton = "KUSTUTA";
        cancelButton = "TÜHISTA";
        loadingMessage = "Rakenduse ettevalmistamine ...";
        loadingMessageAlt = "Tingimuste ettevalmistamine ...";
        loadingHeader = "Täname rakenduse allalaadimise eest.";
        loadingTitle = "Rakenduse kasutamiseks nõustuge järgnevate tingimustega.";
        loadingFooter = "Rakendus ei kogu andmeid, mida saab kasutada teie tuvastamiseks.";
        loadingHeaderAlt = "ELi uute määruste tõttu oleme uuendanud oma tingimusi.";
        loadingTitleAlt = "Tutvuge tingimustega ja nõustuge, et jätkata rakenduse kasutamist.";
        acceptTermsRequired = "Nõustuge tingimustega, et rakenduse edasi töötaks.";
        tryAgainButton = "Proovi uuesti";
        declineButton = "Keeldu";
        continueButton = "JÄTKA";
        // The word "nõustuge" occurs in both loadingTitle and loadingTitleAlt, which is why the
        // two highlight fields can share it.
        loadingTitleHighlight = "nõustuge";
        loadingTitleHighlightAlt = "nõustuge";
    }
}

/*
 * Fills the text fields inherited from BDP.ConsentStringsBase with Bulgarian strings, once, in the
 * constructor. The strings cover ad personalization, deleting data, the terms-acceptance loading
 * screens and button labels, and no field is computed except the final highlight, which copies
 * another field.
 */
package app.callerid;

final class ConsentStrings extends BDP.ConsentStringsBase {

    /**
     * The class is final, so this protected constructor can only be called from this package.
     */
    protected ConsentStrings() {
        dataTitle = "Данни";
        adPersonalizationTitle = "Персонализиране на реклами";
        adPersonalizationSummary = "Направете рекламите по-уместни за Вас.";
        deleteDataTitle = "Изтриване на Вашите данни и съдържание";
        deleteDataSummary = "Отстранете всички данни и съдържание от това приложение. Това ще рестартира приложението и ще изтрие всички данни.";
        personalizeAdsTitle = "Персонализиране на рекламите?";
        personalizeAdsMessage = "Като продължите можете да персонализирате предпочитанията за реклами.";
        // The confirmation text says that deleting removes all data and that the terms must then
        // be accepted again to keep using the app.
        deleteDataConfirmMessage = "Сигурни ли сте? Ако продължите, всички данни и съдържание ще бъдат изтрити. Няма да можем повече да осигуряваме нашите услуги, ще трябва да приемете, за да продължите да използвате приложението.";
        deleteButton = "ИЗТРИВАНЕ";
        cancelButton = "ОТМЯНА";
        loadingMessage = "Подготовка на приложението...";
        loadingMessageAlt = "Подготовка на условията...";
        loadingHeader = "Благодарим, че изтеглихте това приложение";
        loadingTitle = "За да може да функционира, моля приемете следните условия и изисквания.";
        loadingFooter = "Това приложение няма да използва или да събира данни, които могат да се използват за Вашето идентифициране.";
        loadingHeaderAlt = "Актуализирахме нашите условия според новите изисквания на ЕС.";
        loadingTitleAlt = "Моля, прегледате и приемете, за да продължите да използвате това приложение.";
        acceptTermsRequired = "Моля, приемете условията и изискванията, за да функционира това приложение.";
        tryAgainButton = "Опитайте отново";
        declineButton = "Отказ";
        // Button labels are written in capitals here, while declineButton and tryAgainButton are not.
        continueButton = "ПРОДЪЛЖАВА";
        // Matches a word inside loadingTitle, so rewording either string can break that match.
        loadingTitleHighlight = "приемете";
        // The link text reuses loadingTitleHighlight so the linked word matches the word shown in the
        // prompt.
        loadingTitleHighlightAlt = loadingTitleHighlight;
    }


}

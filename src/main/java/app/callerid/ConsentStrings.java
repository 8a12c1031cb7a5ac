package app.callerid;

/**
 * Bulgarian texts for the consent screens; the constructor only fills fields inherited from the
 * base class, so every field the screens read must be assigned here.
 */
final class ConsentStrings extends Translations.ConsentStringsBase {

    protected ConsentStrings() {
        dataTitle = "Данни";
        personalizeAdsTitle = "Персонализиране на реклами";
        personalizeAdsDescription = "Направете рекламите по-уместни за Вас.";
        deleteDataTitle = "Изтриване на Вашите данни и съдържание";
        deleteDataDescription = "Отстранете всички данни и съдържание от това приложение. Това ще рестартира приложението и ще изтрие всички данни.";
        personalizeAdsQuestion = "Персонализиране на рекламите?";
        personalizeAdsMessage = "Като продължите можете да персонализирате предпочитанията за реклами.";
        deleteDataConfirmation = "Сигурни ли сте? Ако продължите, всички данни и съдържание ще бъдат изтрити. Няма да можем повече да осигуряваме нашите услуги, ще трябва да приемете, за да продължите да използвате приложението.";
        deleteButton = "ИЗТРИВАНЕ";
        cancelButton = "ОТМЯНА";
        preparingApp = "Подготовка на приложението...";
        preparingTerms = "Подготовка на условията...";
        thanksForDownloading = "Благодарим, че изтеглихте това приложение";
        acceptTermsPrompt = "За да може да функционира, моля приемете следните условия и изисквания.";
        noPersonalDataNotice = "Това приложение няма да използва или да събира данни, които могат да се използват за Вашето идентифициране.";
        termsUpdatedNotice = "Актуализирахме нашите условия според новите изисквания на ЕС.";
        reviewAndAcceptPrompt = "Моля, прегледате и приемете, за да продължите да използвате това приложение.";
        acceptTermsRequired = "Моля, приемете условията и изискванията, за да функционира това приложение.";
        tryAgain = "Опитайте отново";
        declineButton = "Отказ";
        // Button labels are written in capitals here, while declineButton and tryAgain are not.
        continueButton = "ПРОДЪЛЖАВА";
        acceptLabel = "приемете";
        // The link text reuses acceptLabel so the linked word matches the word shown in the
        // prompt.
        acceptLinkLabel = acceptLabel;
    }


}

/*
 * Adds a large set of further text fields to the English label set and no behaviour. Every field
 * declared here starts as null, unlike the inherited LabelStrings fields, whose initializers give
 * them English text. A subclass constructor assigns whichever of these fields its language
 * provides. Any field it leaves alone stays null, so code reading one of these fields must handle
 * null, while an inherited field the subclass skips keeps its English text. The only constructor
 * is protected, so instances come from subclasses or code in this package.
 */
package BDP;

import app.callerid.LabelStrings;

/**
 * Base of the language classes in app.callerid: the LabelStrings fields the SDK's screens read,
 * plus the other texts the language classes carry, which no screen reads yet (they stay null
 * where a language has none).
 */
public class ConsentStringsBase extends LabelStrings {

    /**
     * All of these fields are declared in one statement without initializers, so each public
     * String is null until something assigns it. Near-duplicate names such as cancel, cancelAction
     * and cancelButton, or okay and okButton, are separate fields: setting one leaves the others
     * untouched. The fields are public and mutable. If the object that LabelStrings.getInstance
     * shares for the current language is one of these, a change made through it is seen by every
     * later caller until the language changes.
     */
    public String about, aboutUs, acceptTermsRequired, adPersonalizationSummary, adPersonalizationTitle,
            addCallerToContacts, addManually, additional, address, all, allPermissionsRequiredText, allow,
            allowButton, alternativeBusinesses, alternatives, appIdentifiesCallersText, appIdentifiesCalls,
            attention, avoidSpamCalls, avoidUnwantedCalls, beMoreInformed, beMoreInformedText,
            beMoreInformedTitle, betterServiceTitle, block, blockCallsFromContacts, blockContactCalls,
            blockNumbersStartingWith, blockPrefix, blockYou, blocksForYou, bottom, businessName,
            businessNumber, callBack, callBackNumber, callCompleted, callEnded, callNow,
            callerIdAfterCompletedCall, callerIdAfterMissedCall, callerIdAfterNoAnswer,
            callerIdAfterUnlistedCall, callerIdSettings, canAccessContacts, canManageCalls, canSeeLocation,
            canViewLocation, cancel, cancelAction, cancelButton, cantTalkCallBack, cantTalkCallLater,
            cantTalkSendMessage, cantTalkTextMe, category, center, changeSettings, changesSaved,
            changesTakeEffect, chooseTime, city, completedCallDescription, completedCallTitle,
            confirmBlockContact, contactSaved, contactSuggestions, contactViaSkype, contactViaWhatsapp,
            contactsAccessQuestion, continueButton, continueLabel, currentScreen, customMessage, customTime,
            dataTitle, declineButton, deleteButton, deleteDataConfirmMessage, deleteDataSummary,
            deleteDataTitle, deny, denyButton, details, difference, dismiss, dontAskAgain,
            dontShowForNumberAgain, dontShowScreenAgain, drop, easilySeeCallInfo, editContact, editPhoneInfo,
            editPhoneNumberInfo, enableCallerIdPermissionsQuestion, enableOneCallerIdScreen,
            enableOneMoreScreen, endCall, enterName, enterNumber, enterPrefix, errorTryAgain, extras,
            fillAllFields, firstName, fiveMinutes, foundIn, foundInContacts, freeCallerId,
            freeCallerIdConsentText, freeCallerIdEulaText, freeCallerIdText, freeCallerIdTitle,
            getCallerInfoInstantly, getFreeCallerData, gladToHelp, goToApp, goodAfternoon, goodEvening,
            goodMorning, headerLookWhoCalls, helpIdentifyNumber, helpOthersIdentify, identifyContact,
            inSettings, inSettings2, install, lastCall, lastName, licenses, likeButton, liveCallerId,
            liveCallerIdDescription, liveCallerIdPlacement, liveCallerIdRequiresFeature,
            locationAccessQuestion, locationRequestText, manageBlockedNumbers, manageBlockedNumbersFor,
            manageContactsQuestion, manageNumbersBlockedBy, manageNumbersThat, manageNumbersThatWhich,
            mapButton, missedCall, missedCallAt, missedCallDescription, missedCallNumber, missedCallTitle,
            more, myContacts, newCallerIdFeature, newCallerIdFeatureTitle, newContact, newFeatureAllows,
            newFeatureRecognizeCallsText, newFreeCallerIdText, next, noAnswer, noAnswerDescription,
            noAnswerLabel, noAnswerTitle, noThanks, noThanksButton, numberBlocked, numberUnblocked, okButton,
            okGotItButton, okIUnderstand, okay, onMyWay, oneHour, openApp, other, otherAreas, otherOptions,
            overlayPermission, overlayPermissionDescription, overlayPermissionText, overlayPermissionTitle,
            permissionsExplained, permissionsExplanation, permissionsNeeded, permissionsRequiredText,
            personalizeAdsMessage, personalizeAdsTitle, placement, placementBottom, placementMiddle,
            placementTop, plan, pleaseWait, postalCode, proceedButton, pullDown, pullLabel, rateCompany,
            rateThisCompany, ratingSent, readMore, readTermsAndPrivacy, realTimeCallerIdDescription,
            realTimeCallerIdPlacement, realTimeCallerIdRequirement, realTimeCallerIdTitle, reassuranceText,
            redial, rememberThis, reminder, reminderSet, removeAds, reportIssue, reportProblem,
            returnCallNumber, save, saveButton, saveUpper, searchByCountry, searchOnGoogle, searchResults,
            searching, seeNearbyContacts, send, sendQuickReply, sendSms, setReminder, settings,
            settingsLinkText, shareContactMessage, shareContactText, showCallerIdForContacts,
            simpleCallOverview, sms, spamWarningShareText, sponsored, sponsoredBy, stayInformed,
            stayInformedText, stayInformedTitle, suggestedContact, summary, sunriseSunsetText,
            sureHappyToHelp, swipeToStart, tapForMore, tapToCallNumber, tapToReturnToCall, tapToSeeMore,
            tapToSendEmail, tapToViewMap, thankYouTitle, thanks, thanksForHelp, thirtyMinutes, top,
            tryCallerIdButton, tryIt, undo, unknownCallerDescription, unknownContactLabel,
            unknownContactTitle, unwantedNumberMessage, useLocationForSearch, version, wantBetterService,
            warnFriends, warnYourFriends, weatherClear, weatherCloudy, weatherFoggy, weatherFreezing,
            weatherHazy, weatherIcy, weatherMild, weatherRain, weatherRainy, weatherSnow, weatherSnowy,
            weatherStorm, weatherStormy, weatherUnknown, weatherWindy, welcomeSubtitle, welcomeText,
            welcomeTitle, welcomeTo, welcomeToApp, whoIsCalling, whoIsCallingDescription,
            whoIsCallingQuestion, whoIsCallingText, whoIsCallingTitle, whoIsNearby, whoIsNearbyText,
            whoIsNearbyTitle, willIdentifyCallsText, writeEmail, writeReview, writeReviewOptional;

    /**
     * The constructor body is empty, but the implicit super() call runs LabelStrings' field
     * initializers first. So when a subclass constructor body starts, the inherited fields already
     * hold English and the fields above are null, and the subclass's own assignments then
     * overwrite them.
     */
    protected ConsentStringsBase() {
    }
}

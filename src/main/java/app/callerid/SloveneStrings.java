package app.callerid;

public final class SloveneStrings extends BDP.ConsentStringsBase
{
  /**
   * Because the class is final, protected here only permits construction from within the
   * app.callerid package.
   */
  protected SloveneStrings()
  {
    headerLookWhoCalls  = "OGLEJTE SI, KDO KLI\u010cE";
    reassuranceText = "Brez skrbi! Mi bomo prepoznali ne\u017eelene klice!";
    whoIsCalling  = "KDO KLI\u010cE";
    getFreeCallerData = "Prejmite brezpla\u010dne podatke o tem, kdo vas kli\u010de \u2013 \u010deprav klicatelj ni med va\u0161imi stiki.";
    stayInformed  = "BODITE OBVE\u0160\u010cENI";
    simpleCallOverview  = "Preprost pregled informacij o klicih va\u0161ih stikov. Oglejte si tudi statistiko in drugo.";
    wantBetterService = "\u017dELITE BOLJ\u0160O STORITEV?";
    canViewLocation = "Si lahko ogledamo va\u0161o lokacijo?";
    thanks  = "HVALA!";
    // Same text as continueLabel; the two are separate fields and need separate edits.
    continueButton = "Nadaljujte";
    okIUnderstand = "V redu, razumem";
    goodMorning = "Dobro jutro";
    goodAfternoon = "Dober dan";
    goodEvening = "Dober ve\u010der";
    callBack  = "Pokli\u010di nazaj";
    sendQuickReply = "Po\u0161lji hiter odgovor, izberi med ve\u010dimi";
    addCallerToContacts = "Dodaj klicatelja v stike";
    sendSms = "Po\u0161lji SMS";
    changeSettings  = "Spremeni nastavitve";
    // XX:XX and YY:YY sit where the sunrise and sunset times go in the sentence; each token
    // includes its colon.
    sunriseSunsetText = "Danes bo sonce vz\u0161lo ob XX:XX in za\u0161lo ob YY:YY";
    summary = "Povzetek";
    lastCall = "Zadnji klic";
    tapToCallNumber = "Tapnite, da pokli\u010dete to \u0161tevilko";
    tapToViewMap = "Tapnite za ogled zemljevida";
    tapToSendEmail  = "Tapnite, da po\u0161ljete e-po\u0161to";
    tapForMore  = "Tapnite za ve\u010d";
    tapToReturnToCall = "Tapnite za nazaj na klic";
    editContact = "Uredi stik";
    otherAreas  = "Druga podro\u010dja";
    dataTitle  = "Podatki";
    adPersonalizationTitle = "Personalizacija oglasa";
    adPersonalizationSummary  = "Prikazani oglasi naj bodo pomembnej\u0161i zame.";
    deleteDataTitle  = "Izbri\u0161i svoje podatke in vsebino";
    deleteDataSummary = "Odstrani vse svoje podatke in vsebino iz te aplikacije. Ne pozabite, da s tem ponastavite aplikacijo in izbri\u0161ete vse podatke.";
    personalizeAdsTitle = "\u017delite prilagoditi personalizacijo oglasa?";
    personalizeAdsMessage = "Z nadaljevanjem lahko prilagodite svoje nastavitve za personalizirane oglase.";
    deleteDataConfirmMessage  = "Ste prepri\u010dani? \u010ce nadaljujete, bodo vsi podatki in vsebina izbrisani. Na\u0161e storitve vam ne bodo ve\u010d na voljo, za nadaljevanje uporabe aplikacije morate privoliti v sodelovanje.";
    deleteButton  = "IZBRI\u0160I";
    loadingMessage  = "Priprava aplikacije ...";
    loadingMessageAlt  = "Priprava pogojev ...";
    loadingHeader = "Zahvaljujemo se vam za prenos te aplikacije.";
    // Contains loadingTitleHighlight ("sprejeti") as a substring, so changing this verb without
    // changing that field leaves the two out of step.
    loadingTitle = "Za delovanje morate sprejeti naslednje pogoje in dolo\u010dila.";
    loadingFooter = "Ta aplikacija ne bo uporabljala ali zbirala kakr\u0161nih koli podatkov, s katerimi vas je mogo\u010de prepoznati.";
    loadingHeaderAlt  = "V skladu z novimi uredbami EU smo posodobili pogoje.";
    // Contains loadingTitleHighlightAlt ("sprejmite"), the imperative counterpart of the verb in
    // loadingTitle.
    loadingTitleAlt = "Preglejte in sprejmite za nadaljevanje uporabe te aplikacije.";
    acceptTermsRequired = "Sprejmite pogoje in dolo\u010dila, da bo aplikacija delovala.";
    tryAgainButton  = "Poskusi znova";
    next  = "NAPREJ";
    // Infinitive form; loadingTitleHighlightAlt below holds the imperative form of the same verb, and the
    // two are not interchangeable in a sentence.
    loadingTitleHighlight  = "sprejeti";
    loadingTitleHighlightAlt  = "sprejmite";
    // Uses a two-character ## token, unlike the ### of returnCallNumber and the ##1 of
    // missedCallNumber.
    errorTryAgain = "Napaka: ## - poskusi znova.";
    licenses  = "Licence";

    // Each of these seven labels keeps the xxx token mid-sentence and ends with a colon plus a
    // trailing space, so anything appended stays separated.
    callCountTodayLabel = "\u0160tevilo klicev z xxx danes: ";
    callCountWeekLabel  = "\u0160tevilo klicev z xxx ta teden: ";
    callCountMonthLabel = "\u0160tevilo klicev z xxx ta mesec: ";
    callDurationTodayLabel = "\u0160tevilo klicanih minut z xxx danes: ";
    callDurationWeekLabel  = "\u0160tevilo klicanih minut z xxx ta teden: ";
    callDurationMonthLabel = "\u0160tevilo klicanih minut z xxx ta mesec: ";
    callDurationTotalLabel = "Skupno \u0161tevilo klicanih minut z xxx: ";
    weatherClear  = "Jasno";
    weatherCloudy = "Obla\u010dno";
    weatherFoggy  = "Megleno";
    weatherMild = "Medlo";
    weatherIcy  = "Ledeno";
    weatherRainy  = "De\u017eevno";
    weatherSnowy  = "Sne\u017ei";
    weatherStormy = "Nevihtno";
    weatherWindy  = "Vetrovno";
    weatherUnknown  = "Neznano";

    swipeToStart  = "Podrsnite, \u010de \u017eelite takoj za\u010deti!";
    beMoreInformed  = "Bodite bolj obve\u0161\u010deni";
    easilySeeCallInfo = "Zlahka vidite informacije o klicih, ki jih napravite va\u0161im stikom. Glejte tudi statistiko in \u0161e ve\u010d.";
    canAccessContacts = "Ali lahko dostopamo do va\u0161ih stikov?";
    continueLabel = "Nadaljujte";

    whoIsCallingQuestion  = "Kdo kli\u010de?";
    getCallerInfoInstantly  = "V hipu prejmite podatke o tem, kdo vas kli\u010de - tudi, \u010de klicatelj ni va\u0161 stik.";
    canManageCalls  = "Ali lahko upravljamo klice?";

    whoIsNearby = "Kdo je v bli\u017eini?";
    seeNearbyContacts = "Pogledajte sprotno, \u010de so va\u0161i stiki v bli\u017eini.";
    canSeeLocation  = "Ali lahko vidimo va\u0161o lokacijo?";

    newCallerIdFeature  = "Nova funkcija ID klicatelja";
    tryIt = "Preizkusi jo";
    noThanks  = "Ne, hvala";
    newFeatureAllows  = "Nova funkcija omogo\u010da aplikaciji %s, da za vas prepozna klicatelja"; // %s placeholder for app name
    appIdentifiesCalls  = "%s za vas prepozna klice"; // %s placeholder for app name
    allow = "Dovoli";
    deny  = "Zavrni";

    spamLabel  = "NE\u017dELEN klicatelj";
    searchResults = "Rezultati iskanja";
    unknownLabel  = "Neznan stik";
    writeEmail  = "Napi\u0161i e-po\u0161to";
    setReminder = "Nastavi opomnik";
    removeAds = "Odstrani oglase";
    contactViaWhatsapp  = "Kontaktiraj prek Whatsapp";
    contactViaSkype = "Kontaktiraj prek Skypa";
    searchOnGoogle  = "Poi\u0161\u010di na Googlu";
    warnFriends = "Opozori prijatelje";
    otherOptions  = "Druge mo\u017enosti";
    details = "Podrobnosti";
    sponsored = "Sponzorirano";
    install = "Namesti";
    endCall = "KON\u010cAJ KLIC";
    identifyContact = "Prepoznaj stik";
    enterName = "Vnesi ime";
    cancel  = "Prekli\u010di";
    reminder  = "Opomnik";
    returnCallNumber  = "Vrni klic ###"; // ### placeholder for phone number
    avoidUnwantedCalls  = "Izogni se ne\u017eelenim klicem";
    // The \n\n puts a blank line between the two paragraphs, and the text ends with a colon and a
    // space, so anything appended follows on the same line.
    unwantedNumberMessage = "Zdravo, \u017eelel sem te obvestiti, da prejemam ne\u017eelene klice za \u0161tevilko : ### \n\n\u010ce \u017eeli\u0161 prejemati opozorila o ne\u017eelenih \u0161tevilkah, prenesite to aplikacijo z ID klicatelja: ";  // ### placeholder for phone number
    // Unlike unwantedNumberMessage, it has no ### token and ends with a colon but no trailing
    // space.
    shareContactMessage = "Zdravo, s teboj \u017eelim deliti ta stik. Klikni na priponko, \u010de ga \u017eeli\u0161 shraniti.\n\nZa prepoznavanje neznanih \u0161tevilk prenesi aplikacijo CIA:";
    suggestedContact  = "Predlagan stik";
    undo  = "Razveljavi";
    numberBlocked = "\u0160tevilka je blokirana";
    numberUnblocked = "\u0160tevilka je deblokirana";
    reminderSet = "Opomnik je nastavljen";
    chooseTime  = "Izberi \u010das";
    // The numbers in these three labels are plain text; nothing in this class links them to actual
    // durations.
    fiveMinutes = "5 minut";
    thirtyMinutes = "30 minut";
    oneHour = "1 ura";
    customTime  = "Poljubni \u010das";
    cantTalkCallBack  ="Trenutno ne morem govoriti, te pokli\u010dem nazaj.";
    cantTalkSendMessage = "Trenutno ne morem govoriti, po\u0161lji sporo\u010dilo";
    onMyWay = "Prihajam ...";
    customMessage = "Poljubno sporo\u010dilo";
    sms = "SMS";
    pullDown  = "Potegni";
    drop  = "Spusti";
    readMore  = "Preberi ve\u010d";
    confirmBlockContact = "Ali ste prepri\u010dani, da \u017eelite blokirati ta stik?";
    noResultStatus  = "Ni rezultatov zaradi slabe omre\u017ene pokritosti.";
    privateNumber = "Zasebna \u0161tevilka ...";
    searching = "Iskanje ...";
    callEnded = "Klic kon\u010dan";
    noAnswer  = "Ni odgovora";
    other = "Drugo";
    redial  = "Ponovno klicanje";
    callNow = "Pokli\u010di zdaj!";
    save  = "Shrani";
    // ##1 is a different token from the ### that returnCallNumber uses for the phone number.
    missedCallNumber  = "Neodgovorjen klic: ##1";
    contactSaved  = "Kontakt shranjen";
    newContact = "Nov kontakt";
    send  = "Po\u0161lji";
    foundIn = "Najdeno v";
    foundInContacts = "Najdeno v kontaktih";
    writeReviewOptional = "Napi\u0161i recenzijo (opcijsko)";
    writeReview = "Napi\u0161i recenzijo";
    ratingSent  = "Ocena poslana";
    rateCompany = "Oceni podjetje";
    // Lowercase locative form meaning "in settings", for use inside a sentence; inSettings2 holds
    // the same text.
    inSettings  = "nastavitvah";
    callerIdSettings  = "Nastavitve ID klica";
    missedCall  = "Zgre\u0161en klic";
    callerIdAfterMissedCall = "ID klica po zgre\u0161enem klicu z ve\u010d mo\u017enostmi obdelovanja kontaktnih podatkov.";
    callCompleted = "Klic zaklju\u010den";
    callerIdAfterCompletedCall  = "ID klica po zaklju\u010denem klicu z ve\u010d mo\u017enostmi obdelovanja kontaktnih podatkov.";
    // Same text as noAnswer above.
    noAnswerLabel = "Ni odgovora";
    callerIdAfterNoAnswer = "ID klica po neodgovorjenem klicu z ve\u010d mo\u017enostmi obdelovanja kontaktnih podatkov.";
    liveCallerId  = "ID klica v \u017eivo";
    liveCallerIdDescription = "Identifikacija klica - tudi kontaktov, ki jih nimate na seznamu.";
    additional  = "Dodatno";
    showCallerIdForContacts = "Prika\u017ei ID klica za kontakte v telefonskem imeniku";
    liveCallerIdPlacement = "Postavitev ID klica v \u017eivo";
    placement = "Postavitev";
    top = "Zgornja stran";
    center  = "Sredi\u0161\u010de";
    bottom  = "Spodnja stran";
    about = "O";
    // newFreeCallerIdText repeats this sentence verbatim as its final paragraph, so the two must
    // be edited together to stay identical.
    readTermsAndPrivacy = "Preberite pogoje uporabe in zasebnosti";
    difference  = "Razli\u010dica";
    currentScreen = "Trenutni zaslon";
    changesTakeEffect = "Spremembe bodo uveljavljene \u010dez nekaj minut";
    rememberThis  = "Pomnite";
    liveCallerIdRequiresFeature = "ID klica v \u017eivo je lahko aktiven le z najmanj eno aktivirano dodatno funkcijo drugega klica.";
    unknownCaller = "Neznan klicatelj";
    callerIdAfterUnlistedCall = "ID klica po klicu \u0161tevilke, ki ni v va\u0161em seznamu stikov, z ve\u010d mo\u017enostmi obdelovanja kontaktnih podatkov.";
    reportProblem = "Prijavi te\u017eavo";
    freeCallerId  = "Brezpla\u010dni ID klica";
    // Starts with a lowercase verb, so it reads as the continuation of text placed before it. Its
    // last paragraph duplicates readTermsAndPrivacy.
    newFreeCallerIdText = "sedaj ima brezpla\u010dni ID klica. Za vas bo prepoznal, kdo kli\u010de - tudi, \u010de kontakta nimate na seznamu. ID klica bo prikazan kot pojavno okence po klicih, lahko pa ga tudi popolnoma prilagodite.\n\nKadarkoli lahko omogo\u010dite/onemogo\u010dite ID klica v nastavitvah.\n\nPreberite pogoje uporabe in zasebnosti";
    welcomeToApp  = "Dobrodo\u0161li v aplikaciji %s";  // %s placeholder for app name
    appIdentifiesCallersText  = "%s za vas prepozna klicatelje \u2212 tudi tiste, ki jih nimate v svojem seznamu stikov. ID klicatelja je prikazan kot pojavni element med klici in po njih.\n\nV nastavitvah lahko prikaz ID klicatelja spremenite po svojih \u017eeljah.\n\nZ uporabo te storitve se strinjate s sporazumom EULA in Pravilnikom o zasebnosti.\n\nU\u017eivajte!"; // %s placeholder for app name
    inSettings2 = "nastavitvah";
    // Also starts lowercase as a continuation, and ends with the phrase "v nastavitvah" that
    // inSettings and inSettings2 hold on their own.
    freeCallerIdEulaText  = "sedaj ima brezpla\u010dni ID klica. Za vas bo prepoznal, kdo kli\u010de - tudi, \u010de kontakta nimate na seznamu. ID klica bo prikazan kot pojavno okence po klicih, lahko pa ga tudi popolnoma prilagodite.\n\nZ uporabo te storitve se strinjate z EULA in Pravilnikom o zasebnosti (vklju\u010duje informacije o pi\u0161kotkih).\n\n\u010ce se ne strinjate, onemogo\u010dite ID klica (Caller ID) v nastavitvah.";
    goToApp = "Pojdi v aplikacijo";
    block = "Blokiraj";
    plan  = "NA\u010cRT";
    all = "V\u0160E\u010c";
    // Uses a different word from unknownLabel above, so the two labels do not match in this
    // language.
    unknownContactLabel = "Neznan kontakt";
    editPhoneInfo = "Uredi informacije za tel. \u0161tevilko:";
    helpOthersIdentify  = "Pomagajte drugim, da prepoznajo to \u0161tevilko";
    sureHappyToHelp = "Seveda - z veseljem pomagam!";
    thanksForHelp = "Hvala za pomo\u010d!";
    businessNumber  = "Poslovna \u0161tevilka";
    category  = "Kategorija";
    businessName  = "Poslovno ime";
    saveUpper = "SHRANI";
    firstName = "Ime";
    lastName  = "Priimek";
    address = "Naslov";
    postalCode  = "Po\u0161tna \u0161t.";
    city  = "Mesto";
    fillAllFields = "Izpolnite vsa polja";
    dontShowScreenAgain = "Ne prika\u017ei ve\u010d zaslona za to \u0161tevilko";
    okay  = "V redu";
    permissionsNeeded = "\u010ce \u017eelite uporabljati vse funkcije aplikacije, so potrebna naslednja dovoljenja:";
    permissionsExplanation  = "Razlaga dovoljenj";
    overlayPermission = "Dovoljenje za prekrivanje";
    overlayPermissionDescription  = "\u010ce \u017eelite uporabljati brezpla\u010dno funkcijo ID klicatelja, morate odobriti dovoljenje za prekrivanje. Ko ste ga odobrili, samo pritisnite nazaj.";
    changesSaved  = "Spremembe shranjene";
    useLocationForSearch  = "Uporabite svojo lokacijo in izbolj\u0161ajte rezultate iskanja";
    enableCallerIdPermissionsQuestion = "\u010ce \u017eelite omogo\u010diti funkcije ID klica, morate odobriti vsa dovoljenja. Ali \u017eelite spremeniti nastavitve za dovoljenja?";
    enableOneCallerIdScreen = "Omogo\u010dite vsaj \u0161e en zaslon ID klica za uporabo te funkcije";
    dontAskAgain  = "Ne vpra\u0161aj ve\u010d";
    callBlockingTitle  = "Blokiranje klicev";
    manageBlockedNumbers  = "Upravljaj blokirane \u0161tevilke";
    // Together with blocksForYou, this forms a sentence split in two with a gap between the parts.
    // manageNumbersBlockedBy holds a single-string version with %s in that gap, using the formal
    // "Upravljajte" and adding "jih".
    manageNumbersThatWhich  = "Upravljaj \u0161tevilke, ki";
    blocksForYou  = "blokira za vas";
    manageNumbersBlockedBy  = "Upravljajte \u0161tevilke, ki jih %s blokira za vas"; // %s placeholder for app name
    blockedListHeader  = "Blokirane \u0161tevilke";
    lastNumberBlockLabel = "Dnevnik klicev";
    selectCountryTitle = "Izberi dr\u017eavo";
    blockOptionsHeader = "Za blokiranje";
    howToBlockLabel  = "Kako blokirati";
    blockedListTitle  = "Moje blokirane \u0161tevilke";
    hiddenNumbersLabel = "Skrite \u0161tevilke";
    internationalNumbersLabel  = "Mednarodne \u0161tevilke";
    addManually = "Dodaj ro\u010dno";
    hiddenNumbersDescription = "Klicatelji, katerih \u0161tevilka je neznana";
    internationalNumbersDescription  = "Klicatelji s predpono iz dr\u017eave, ki ni va\u0161a";
    myListLabel  = "Moj seznam";
    myContacts  = "Moji stiki";
    blockPrefix = "Blokiraj predpono";
    // "s/z" offers both forms of the Slovene preposition, whose choice depends on the first sound
    // of the following word, and that word is not part of this literal.
    blockNumbersStartingWith  = "Blokiraj \u0161tevilke, ki se za\u010dnejo s/z:";
    enterPrefix = "Vnesi predpono";
    searchHint = "Filtriraj dr\u017eavo ali \u0161tevilko";
    blockNewNumberLabel = "Blokiraj \u0161tevilko";
    enterNumber = "Vnesi \u0161tevilko";
    searchByCountry = "I\u0161\u010di po dr\u017eavi";
    pleaseWait  = "Prosimo, po\u010dakajte ...";
    blockContactCalls = "Blokiraj klice kontaktov";
    prefixBlockLabel  = "Predpona";
    userBlockLabel  = "Ro\u010dno";
    contactBlockLabel = "Stik";
  }
}

/*
 * Supplies the Indonesian text for a caller ID app's screens. One constructor fills in string
 * fields inherited from ConsentStringsBase, and the class declares no fields or methods of its
 * own. An instance is complete as soon as it is built, so code that reads the fields needs no
 * further call. Several values carry placeholder tokens in different styles (%s, xxx, ###, ##,
 * ##1, XX:XX and YY:YY) that nothing here replaces, so any code showing those strings has to
 * substitute the matching token itself.
 */
package app.callerid;

import BDP.ConsentStringsBase;

public final class CallerIdStrings extends ConsentStringsBase {

	/**
	 * The constructor is protected and the class final, so only code in package app.callerid can
	 * create an instance; every assignment below overwrites an inherited field, and any field left
	 * out here keeps whatever value the base class gives it.
	 */
	protected CallerIdStrings() {
		// Onboarding and consent texts; the titles are written in capitals inside the strings
		// themselves, so they read as capitals even where the display does not change case.
		welcomeTitle = "LIHAT SIAPA YANG MENELEPON";
		welcomeSubtitle = "Jangan takut! Kami akan mengenali panggilan spam!";
		whoIsCallingTitle = "SIAPA YANG MENELEPON";
		whoIsCallingText = "Dapatkan fakta gratis tentang siapa yang menelepon – juga jika penelepon bukan kontakmu.";
		stayInformedTitle = "JADI LEBIH TERINFORMASI";
		stayInformedText = "Dengan mudah melihat informasi tentang panggilan ke kontakmu. Juga melihat statistik dan banyak lagi.";
		betterServiceTitle = "APAKAH KAMU MENGINGINKAN LAYANAN YANG LEBIH BAIK?";
		locationRequestText = "Bisakah kami mengetahui lokasimu?";
		thankYouTitle = "TERIMA KASIH!";
		continueButton = "Lanjutkan";
		okGotItButton = "Oke, mengerti";

		// Three greetings for different times of day; goodAfternoon holds two alternatives
		// separated by a slash in one string rather than in two fields.
		goodMorning = "Selamat pagi";
		goodAfternoon = "Selamat siang/sore";
		goodEvening = "Selamat malam";
		callBack = "Telepon balik";
		sendQuickReply = "Kirim balasan cepat, pilih dari daftar";
		addCallerToContacts = "Tambahkan pemanggil ke kontak";
		sendSms = "Kirim SMS";
		changeSettings = "Ubah pengaturan";
		// XX:XX and YY:YY are literal text, one per time; a caller has to replace each with a
		// clock time or the letters appear on screen exactly as written.
		sunriseSunsetText = "Hari ini, matahari terbit pada pukul XX:XX dan terbenam pada pukul YY:YY";
		summary = "Ringkasan";
		lastCall = "Panggilan terakhir";
		tapToCallNumber = "Ketuk untuk memanggil nomor ini";
		tapToViewMap = "Ketuk untuk melihat peta";
		tapToSendEmail = "Ketuk untuk mengirim email";
		tapToSeeMore = "Ketuk untuk melihat lebih banyak";
		tapToReturnToCall = "Ketuk untuk kembali ke panggilan";
		editContact = "Edit kontak";
		alternativeBusinesses = "Bisnis Alternatif";
		// The ## token sits right after the error prefix; its value is not filled in here.
		errorTryAgain = "Kesalahan: ## - coba lagi.";
		licenses = "Lisensi";
		// Each of these seven labels names the other party with the token xxx and ends in a colon
		// and a space, so a figure appended directly reads, for example, as the label followed by
		// 12.
		callCountTodayLabel = "Jumlah telepon dengan xxx hari ini: ";
		callCountWeekLabel = "Jumlah telepon dengan xxx minggu ini: ";
		callCountMonthLabel = "Jumlah telepon dengan xxx bulan ini: ";
		callDurationTodayLabel = "Jumlah menit telepon dengan xxx hari ini: ";
		callDurationWeekLabel = "Jumlah menit telepon dengan xxx minggu ini: ";
		callDurationMonthLabel = "Jumlah menit telepon dengan xxx bulan ini: ";
		callDurationTotalLabel = "Jumlah menit telepon dengan xxx total: ";
		// Nine weather condition names, followed by weatherUnknown as a generic unknown value.
		weatherClear = "Terang";
		weatherCloudy = "Berawan";
		weatherFoggy = "Berkabut";
		weatherHazy = "Berkabut tipis";
		weatherFreezing = "Sangat dingin";
		weatherRain = "Hujan";
		weatherSnow = "Bersalju";
		weatherStorm = "Badai";
		weatherWindy = "Berangin";
		weatherUnknown = "Tidak diketahui";

		// A second set of onboarding texts overlaps in meaning with the first set at the top but
		// uses more formal wording; the two sets are separate fields, so editing one does not
		// change the other.
		swipeToStart = "Geser untuk segera memulai!";
		beMoreInformedTitle = "Jadilah lebih paham";
		beMoreInformedText = "Lihat dengan mudah informasi pada panggilan ke kontak Anda. Juga lihat statistik dan banyak lagi.";
		contactsAccessQuestion = "Bolehkah kami mengakses kontak Anda?";
		// Same text as continueButton but a separate field, so if the two must stay alike, a
		// change has to be made to both.
		proceedButton = "Lanjutkan";
		whoIsCallingQuestion = "Siapa yang memanggil?";
		whoIsCallingDescription = "Dapatkan fakta gratis seketika tentang siapa yang memanggil Anda - bahkan jika pemanggil tidak ada di kontak Anda.";
		manageContactsQuestion = "Bolehkah kami mengelola kontak Anda?";
		whoIsNearbyTitle = "Siapa yang ada di dekat Anda?";
		whoIsNearbyText = "Lihat secara waktu-nyata jika kontak berada dekat dengan Anda.";
		locationAccessQuestion = "Bolehkah kami melihat lokasi Anda?";
		newCallerIdFeatureTitle = "Fitur ID Penelepon Terbaru";
		tryCallerIdButton = "Cobalah ID Penelepon";
		noThanksButton = "Tidak, terima kasih";
		// %s is a format specifier of the kind String.format accepts; this string and
		// willIdentifyCallsText each take exactly one argument, placed mid-sentence here and at
		// the start in the next string.
		newFeatureRecognizeCallsText = "Fitur baru memungkinkan %s untuk mengenali panggilan bagi Anda";
		willIdentifyCallsText = "%s akan mengidentifikasi panggilan untuk Anda";
		allowButton = "Izinkan";
		denyButton = "Tolak";
		spamLabel = "Pengguna SPAM";
		searchResults = "Hasil pencarian";
		unknownLabel = "Kontak tidak dikenal";
		writeEmail = "Tulis email";
		setReminder = "Pasang pengingat";
		removeAds = "Hapus iklan";
		contactViaWhatsapp = "Kontak dengan Whatsapp";
		contactViaSkype = "Kontak dengan Skype";
		searchOnGoogle = "Cari di Google";
		warnYourFriends = "Peringatkan teman-temanmu";
		alternatives = "Alternatif";
		details = "Detail";
		sponsoredBy = "Disponsori oleh";
		install = "Instal";
		endCall = "AKHIRI PANGGILAN";
		identifyContact = "Identifikasi kontak";
		enterName = "Masukkan nama";
		cancel = "Batal";
		reminder = "Pengingat";
		// ### marks where a number goes; the same token also appears inside spamWarningShareText.
		callBackNumber = "Panggil kembali ###";
		avoidSpamCalls = "Hindari Panggilan Spam";
		// Both share texts break into paragraphs with \n\n and end with a colon and a space, so
		// text appended to the end follows the colon directly.
		spamWarningShareText = "Hai, saya hanya ingin mengabari Anda bahwa saya menerima telepon spam dari nomor ini: ### \n\nJika Anda ingin menerima peringatan spam, unduh aplikasi ini dengan ID pemanggil: ";
		shareContactText = "Hai, saya ingin berbagi kontak ini dengan Anda. Klik lampiran untuk menyimpan kontak.\n\nUnduh CIA untuk mengidentifikasi nomor tidak dikenal: ";
		contactSuggestions = "Saran kontak";
		cancelAction = "Batalkan";
		numberBlocked = "Nomor diblokir";
		numberUnblocked = "Nomor dibuka blokir";
		reminderSet = "Pengingat dipasang";
		chooseTime = "Pilih waktu";
		// These duration choices are display text only; the numbers 5, 30 and 1 inside them are
		// not read as values anywhere in this class.
		fiveMinutes = "5 menit";
		thirtyMinutes = "30 menit";
		oneHour = "1 jam";
		customTime = "Waktu kustom";
		cantTalkCallLater = "Tidak bisa bicara sekarang. Nanti saya telepon";
		cantTalkTextMe = "Tidak bisa bicara sekarang, SMS saya";
		onMyWay = "Dalam perjalanan...";
		customMessage = "Pesan kustom";
		sms = "SMS";
		pullLabel = "Tarik";
		dismiss = "Singkirkan";
		readMore = "Baca selengkapnya";
		confirmBlockContact = "Yakin ingin memblokir kontak ini?";
		noResultStatus = "Tidak ada hasil karena cakupan jaringan buruk.";
		privateNumber = "Nomor pribadi...";
		searching = "Mencari...";
		callEnded = "Panggilan selesai";
		noAnswer = "Tidak ada jawaban";
		more = "Lainnya";
		redial = "Panggil Ulang";
		callNow = "Panggil sekarang!";
		save = "Simpan";
		// ##1 is a third token style, distinct from ## and ###; a replacement that looks only for
		// ## would match the first two characters here and leave a stray 1.
		missedCallAt = "Panggilan tidak terjawab saat: ##1";
		contactSaved = "Kontak disimpan";
		newContact = "Kontak Baru";
		send = "Kirim";
		foundIn = "Ditemukan di";
		foundInContacts = "Ditemukan di kontak";
		writeReviewOptional = "Tulis ulasan (opsional)";
		writeReview = "Tulis ulasan";
		ratingSent = "Penilaian dikirim";
		rateThisCompany = "Beri nilai perusahaan ini";
		// Lowercase, unlike most other labels, and identical to settingsLinkText further down.
		settings = "pengaturan";
		callerIdSettings = "Pengaturan ID Pemanggil";
		missedCallTitle = "Panggilan tidak terjawab";
		missedCallDescription = "ID Pemanggil setelah panggilan tak diangkat, dengan beberapa opsi untuk menangani informasi kontak.";
		// completedCallTitle and noAnswerTitle repeat the texts of callEnded and noAnswer above,
		// but in separate fields.
		completedCallTitle = "Panggilan selesai";
		completedCallDescription = "ID Pemanggil setelah panggilan selesai, dengan beberapa opsi untuk menangani informasi kontak.";
		noAnswerTitle = "Tidak ada jawaban";
		noAnswerDescription = "ID Pemanggil setelah panggilan tak dijawab, dengan beberapa opsi untuk menangani informasi kontak.";
		realTimeCallerIdTitle = "ID Pengguna waktu nyata";
		realTimeCallerIdDescription = "Kenali pemanggil - bahkan yang tidak ada di daftar kontakmu.";
		extras = "Ekstra";
		showCallerIdForContacts = "Tampilkan ID pengguna untuk kontak di buku telepon";
		realTimeCallerIdPlacement = "Penempatan ID pemanggil dalam waktu nyata";
		placement = "Penempatan";
		placementTop = "Atas";
		placementMiddle = "Tengah";
		placementBottom = "Bawah";
		aboutUs = "Tentang Kami";
		readTermsAndPrivacy = "Baca Persyaratan Penggunaan dan Privasi";
		version = "Versi";
		currentScreen = "Layar saat ini";
		changesTakeEffect = "Perubahan akan berlangsung dalam beberapa menit";
		attention = "Perhatian";
		// This rule text and enableOneMoreScreen describe the same condition in different words;
		// nothing here enforces it.
		realTimeCallerIdRequirement = "ID pengguna waktu nyata hanya dapat aktif dengan setidaknya satu fitur ID pengguna lainnya yang diaktifkan.";
		unknownCaller = "Pemanggil tidak dikenal";
		unknownCallerDescription = "ID Pemanggil setelah panggilan dari nomor yang tidak ada di daftar kontakmu, dengan beberapa opsi untuk menangani informasi kontak.";
		reportIssue = "Laporkan Masalah";
		freeCallerIdTitle = "ID Pengguna Gratis";
		// Starts with a lowercase word in mid-sentence, as does freeCallerIdConsentText, so both
		// read correctly only with text placed in front of them; the last line repeats
		// readTermsAndPrivacy word for word.
		freeCallerIdText = "sekarang memiliki ID pengguna gratis. ID pengguna akan mengenali pengguna - bahkan yang tidak ada di daftar kontak Anda. ID pengguna akan tampil sebagai munculan setelah panggilan, dan Anda dapat menyesuaikannya secara penuh sesuai preferensi.\n\nAktifkan/nonaktifkan ID pengguna di pengaturan kapan pun.\n\nBaca Persyaratan Penggunaan dan Privasi";
		// welcomeTo and welcomeText each take one %s argument, at the end and at the start
		// respectively.
		welcomeTo = "Selamat datang di %s";
		welcomeText = "%s mengidentifikasi pemanggil untuk Anda - bahkan yang tidak terdaftar di kontak Anda. ID Pemanggil tampil sebagai sembulan ketika dan setelah panggilan.\n\nAnda dapat mengubah layar ID Pemanggil sesuai keinginan pada pengaturan.\n\nDengan menggunakan aplikasi ini, Anda menyetujui EULA dan Kebijakan Privasi.\n\nSelamat menikmati!";
		settingsLinkText = "pengaturan";
		freeCallerIdConsentText = "sekarang memiliki ID pengguna gratis. ID pengguna akan mengenali pengguna - bahkan yang tidak ada di daftar kontak Anda. ID pengguna akan tampil sebagai munculan setelah panggilan, dan Anda dapat menyesuaikannya secara penuh sesuai preferensi.\n\nDengan menggunakan aplikasi ini, Anda menyetujui EULA dan Kebijakan Privasi (termasuk informasi tentang cookie).\n\nJika Anda tidak setuju, harap nonaktifkan ID Pemanggil di pengaturan.";
		openApp = "Buka aplikasi";
		block = "Blokir";
		mapButton = "PETA";
		likeButton = "SUKA";
		unknownContactTitle = "Kontak tidak dikenal";
		editPhoneNumberInfo = "Edit info untuk nomor telepon";
		helpIdentifyNumber = "Bantu teman lain mengidentifikasi nomor ini";
		gladToHelp = "Tentu saja - Saya dengan senang hati membantu!";
		thanksForHelp = "Terima kasih atas bantuannya!";
		businessNumber = "Nomor bisnis";
		category = "Kategori";
		businessName = "Nama bisnis";
		saveButton = "SIMPAN";
		firstName = "Nama depan";
		lastName = "Nama belakang";
		address = "Alamat";
		postalCode = "Kode Pos";
		city = "Kota";
		fillAllFields = "Mohon isi semua bidang";
		dontShowForNumberAgain = "Jangan tampilkan layar ini untuk nomor ini lagi";
		okButton = "Oke";
		permissionsRequiredText = "Untuk dapat menggunakan semua fitur aplikasi, izin berikut diperlukan:";
		permissionsExplained = "Izin dijelaskan";
		overlayPermissionTitle = "Izin Overlay";
		overlayPermissionText = "Untuk dapat menggunakan fitur ID pemanggil gratis, kami memerlukan izin overlay. Setelah memberikan izin ini, cukup tekan tombol kembali";
		changesSaved = "Perubahan disimpan";
		useLocationForSearch = "Gunakan lokasi Anda untuk meningkatkan hasil pencarian";
		allPermissionsRequiredText = "Untuk mengaktifkan fungsi ID Pengguna, semua izin harus diberikan. Apakah Anda ingin mengubah pengaturan izin?";
		enableOneMoreScreen = "Harap aktifkan minimal satu lagi layar ID Pengguna untuk menggunakan fitur ini";
		dontAskAgain = "Jangan tanyakan lagi";
		callBlockingTitle = "Pemblokiran Panggilan";
		manageBlockedNumbers = "Kelola nomor yang diblokir";
		// manageNumbersThat and blockYou form one sentence when shown together, split across two
		// fields.
		manageNumbersThat = "Kelola nomor yang";
		blockYou = "memblokir Anda";
		// One %s argument, placed in the middle of the sentence.
		manageBlockedNumbersFor = "Kelola nomor yang diblokir %s untuk Anda";
		// Same text as numberBlocked above, held in a separate field for the list header.
		blockedListHeader = "Nomor diblokir";
		lastNumberBlockLabel = "Catatan panggilan";
		selectCountryTitle = "Pilih negara";
		blockOptionsHeader = "Apa yang akan diblokir";
		howToBlockLabel = "Cara memblokir";
		blockedListTitle = "Nomor yang saya blokir";
		hiddenNumbersLabel = "Nomor disembunyikan";
		internationalNumbersLabel = "Nomor internasional";
		addManually = "Tambahkan secara manual";
		hiddenNumbersDescription = "Penelepon yang menampilkan nomor sebagai tidak dikenal";
		internationalNumbersDescription = "Penelepon dengan awalan negara yang berbeda dengan nomor negara Anda";
		myListLabel = "Daftar saya";
		myContacts = "Kontak saya";
		blockPrefix = "Blokir awalan";
		blockNumbersStartingWith = "Blokir nomor yang diawali dengan:";
		enterPrefix = "Masukkan awalan";
		searchHint = "Filter negara atau nomor";
		blockNewNumberLabel = "Blokir nomor";
		enterNumber = "Masukkan nomor";
		searchByCountry = "Cari berdasarkan negara";
		pleaseWait = "Harap tunggu...";
		blockCallsFromContacts = "Blokir panggilan dari kontak";
		prefixBlockLabel = "Awalan";
		userBlockLabel = "Manual";
		contactBlockLabel = "Kontak";
	}
}

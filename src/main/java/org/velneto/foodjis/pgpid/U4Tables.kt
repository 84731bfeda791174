package org.velneto.foodjis.pgpid

/**
 * The data [U4] works from: the countries of birth, and the transliteration of letters
 * beyond ASCII into the machine-readable zone's A to Z.
 */
object U4Tables {

    /**
     * ISO 3166-1 alpha-3 code, the approximate centre of the country as the eid suffix
     * (`e`, latitude, longitude; `_` north or east, `-` south or west), and the English short
     * name. Sorted by code, as [U4.country] searches it.
     */
    val COUNTRIES: Array<Array<String>> = arrayOf(
        arrayOf("ABW", "e_12.50-069.97", "Aruba"),
        arrayOf("AFG", "e_33.00_065.00", "Afghanistan"),
        arrayOf("AGO", "e-12.50_018.50", "Angola"),
        arrayOf("AIA", "e_18.25-063.17", "Anguilla"),
        arrayOf("ALA", "e_60.25_020.00", "Åland Islands"),
        arrayOf("ALB", "e_41.00_020.00", "Albania"),
        arrayOf("AND", "e_42.50_001.50", "Andorra"),
        arrayOf("ARE", "e_24.00_054.00", "United Arab Emirates"),
        arrayOf("ARG", "e-34.00-064.00", "Argentina"),
        arrayOf("ARM", "e_40.00_045.00", "Armenia"),
        arrayOf("ASM", "e-14.33-170.00", "American Samoa"),
        arrayOf("ATA", "e-90.00_000.00", "Antarctica"),
        arrayOf("ATF", "e-49.25_069.17", "French Southern Territories"),
        arrayOf("ATG", "e_17.05-061.80", "Antigua and Barbuda"),
        arrayOf("AUS", "e-27.00_133.00", "Australia"),
        arrayOf("AUT", "e_47.33_013.33", "Austria"),
        arrayOf("AZE", "e_40.50_047.50", "Azerbaijan"),
        arrayOf("BDI", "e-03.50_030.00", "Burundi"),
        arrayOf("BEL", "e_50.83_004.00", "Belgium"),
        arrayOf("BEN", "e_09.50_002.25", "Benin"),
        arrayOf("BES", "e_12.18-068.25", "Bonaire, Sint Eustatius and Saba"),
        arrayOf("BFA", "e_13.00-002.00", "Burkina Faso"),
        arrayOf("BGD", "e_24.00_090.00", "Bangladesh"),
        arrayOf("BGR", "e_43.00_025.00", "Bulgaria"),
        arrayOf("BHR", "e_26.00_050.55", "Bahrain"),
        arrayOf("BHS", "e_24.25-076.00", "Bahamas"),
        arrayOf("BIH", "e_44.00_018.00", "Bosnia and Herzegovina"),
        arrayOf("BLM", "e_17.90-062.83", "Saint Barthélemy"),
        arrayOf("BLR", "e_53.00_028.00", "Belarus"),
        arrayOf("BLZ", "e_17.25-088.75", "Belize"),
        arrayOf("BMU", "e_32.33-064.75", "Bermuda"),
        arrayOf("BOL", "e-17.00-065.00", "Bolivia"),
        arrayOf("BRA", "e-10.00-055.00", "Brazil"),
        arrayOf("BRB", "e_13.17-059.53", "Barbados"),
        arrayOf("BRN", "e_04.50_114.67", "Brunei Darussalam"),
        arrayOf("BTN", "e_27.50_090.50", "Bhutan"),
        arrayOf("BVT", "e-54.43_003.40", "Bouvet Island"),
        arrayOf("BWA", "e-22.00_024.00", "Botswana"),
        arrayOf("CAF", "e_07.00_021.00", "Central African Republic"),
        arrayOf("CAN", "e_60.00-095.00", "Canada"),
        arrayOf("CCK", "e-12.50_096.83", "Cocos (Keeling) Islands"),
        arrayOf("CHE", "e_47.00_008.00", "Switzerland"),
        arrayOf("CHL", "e-30.00-071.00", "Chile"),
        arrayOf("CHN", "e_35.00_105.00", "China"),
        arrayOf("CIV", "e_08.00-005.00", "Côte d'Ivoire"),
        arrayOf("CMR", "e_06.00_012.00", "Cameroon"),
        arrayOf("COD", "e_00.00_025.00", "Congo, The Democratic Republic of the"),
        arrayOf("COG", "e-01.00_015.00", "Congo"),
        arrayOf("COK", "e-21.23-159.77", "Cook Islands"),
        arrayOf("COL", "e_04.00-072.00", "Colombia"),
        arrayOf("COM", "e-12.17_044.25", "Comoros"),
        arrayOf("CPV", "e_16.00-024.00", "Cabo Verde"),
        arrayOf("CRI", "e_10.00-084.00", "Costa Rica"),
        arrayOf("CUB", "e_21.50-080.00", "Cuba"),
        arrayOf("CUW", "e_12.17-069.00", "Curaçao"),
        arrayOf("CXR", "e-10.50_105.67", "Christmas Island"),
        arrayOf("CYM", "e_19.50-080.50", "Cayman Islands"),
        arrayOf("CYP", "e_35.00_033.00", "Cyprus"),
        arrayOf("CZE", "e_49.75_015.50", "Czechia"),
        arrayOf("DEU", "e_51.00_009.00", "Germany"),
        arrayOf("DJI", "e_11.50_043.00", "Djibouti"),
        arrayOf("DMA", "e_15.42-061.33", "Dominica"),
        arrayOf("DNK", "e_56.00_010.00", "Denmark"),
        arrayOf("DOM", "e_19.00-070.67", "Dominican Republic"),
        arrayOf("DZA", "e_28.00_003.00", "Algeria"),
        arrayOf("ECU", "e-02.00-077.50", "Ecuador"),
        arrayOf("EGY", "e_27.00_030.00", "Egypt"),
        arrayOf("ERI", "e_15.00_039.00", "Eritrea"),
        arrayOf("ESH", "e_24.50-013.00", "Western Sahara"),
        arrayOf("ESP", "e_40.00-004.00", "Spain"),
        arrayOf("EST", "e_59.00_026.00", "Estonia"),
        arrayOf("ETH", "e_08.00_038.00", "Ethiopia"),
        arrayOf("FIN", "e_64.00_026.00", "Finland"),
        arrayOf("FJI", "e-18.00_175.00", "Fiji"),
        arrayOf("FLK", "e-51.75-059.00", "Falkland Islands (Malvinas)"),
        arrayOf("FRA", "e_46.00_002.00", "France"),
        arrayOf("FRO", "e_62.00-007.00", "Faroe Islands"),
        arrayOf("FSM", "e_06.92_158.25", "Micronesia, Federated States of"),
        arrayOf("GAB", "e-01.00_011.75", "Gabon"),
        arrayOf("GBR", "e_54.00-002.00", "United Kingdom"),
        arrayOf("GEO", "e_42.00_043.50", "Georgia"),
        arrayOf("GGY", "e_49.47-002.58", "Guernsey"),
        arrayOf("GHA", "e_08.00-002.00", "Ghana"),
        arrayOf("GIB", "e_36.13-005.35", "Gibraltar"),
        arrayOf("GIN", "e_11.00-010.00", "Guinea"),
        arrayOf("GLP", "e_16.25-061.58", "Guadeloupe"),
        arrayOf("GMB", "e_13.47-016.57", "Gambia"),
        arrayOf("GNB", "e_12.00-015.00", "Guinea-Bissau"),
        arrayOf("GNQ", "e_02.00_010.00", "Equatorial Guinea"),
        arrayOf("GRC", "e_39.00_022.00", "Greece"),
        arrayOf("GRD", "e_12.12-061.67", "Grenada"),
        arrayOf("GRL", "e_72.00-040.00", "Greenland"),
        arrayOf("GTM", "e_15.50-090.25", "Guatemala"),
        arrayOf("GUF", "e_04.00-053.00", "French Guiana"),
        arrayOf("GUM", "e_13.47_144.78", "Guam"),
        arrayOf("GUY", "e_05.00-059.00", "Guyana"),
        arrayOf("HKG", "e_22.25_114.17", "Hong Kong"),
        arrayOf("HMD", "e-53.10_072.52", "Heard Island and McDonald Islands"),
        arrayOf("HND", "e_15.00-086.50", "Honduras"),
        arrayOf("HRV", "e_45.17_015.50", "Croatia"),
        arrayOf("HTI", "e_19.00-072.42", "Haiti"),
        arrayOf("HUN", "e_47.00_020.00", "Hungary"),
        arrayOf("IDN", "e-05.00_120.00", "Indonesia"),
        arrayOf("IMN", "e_54.25-004.50", "Isle of Man"),
        arrayOf("IND", "e_20.00_077.00", "India"),
        arrayOf("IOT", "e-06.00_071.50", "British Indian Ocean Territory"),
        arrayOf("IRL", "e_53.00-008.00", "Ireland"),
        arrayOf("IRN", "e_32.00_053.00", "Iran"),
        arrayOf("IRQ", "e_33.00_044.00", "Iraq"),
        arrayOf("ISL", "e_65.00-018.00", "Iceland"),
        arrayOf("ISR", "e_31.50_034.75", "Israel"),
        arrayOf("ITA", "e_42.83_012.83", "Italy"),
        arrayOf("JAM", "e_18.25-077.50", "Jamaica"),
        arrayOf("JEY", "e_49.25-002.17", "Jersey"),
        arrayOf("JOR", "e_31.00_036.00", "Jordan"),
        arrayOf("JPN", "e_36.00_138.00", "Japan"),
        arrayOf("KAZ", "e_48.00_068.00", "Kazakhstan"),
        arrayOf("KEN", "e_01.00_038.00", "Kenya"),
        arrayOf("KGZ", "e_41.00_075.00", "Kyrgyzstan"),
        arrayOf("KHM", "e_13.00_105.00", "Cambodia"),
        arrayOf("KIR", "e_01.42_173.00", "Kiribati"),
        arrayOf("KNA", "e_17.33-062.75", "Saint Kitts and Nevis"),
        arrayOf("KOR", "e_37.00_127.50", "South Korea"),
        arrayOf("KWT", "e_29.50_045.75", "Kuwait"),
        arrayOf("LAO", "e_18.00_105.00", "Laos"),
        arrayOf("LBN", "e_33.83_035.83", "Lebanon"),
        arrayOf("LBR", "e_06.50-009.50", "Liberia"),
        arrayOf("LBY", "e_25.00_017.00", "Libya"),
        arrayOf("LCA", "e_13.88-060.97", "Saint Lucia"),
        arrayOf("LIE", "e_47.27_009.53", "Liechtenstein"),
        arrayOf("LKA", "e_07.00_081.00", "Sri Lanka"),
        arrayOf("LSO", "e-29.50_028.50", "Lesotho"),
        arrayOf("LTU", "e_56.00_024.00", "Lithuania"),
        arrayOf("LUX", "e_49.75_006.17", "Luxembourg"),
        arrayOf("LVA", "e_57.00_025.00", "Latvia"),
        arrayOf("MAC", "e_22.17_113.55", "Macao"),
        arrayOf("MAF", "e_18.08-063.95", "Saint Martin (French part)"),
        arrayOf("MAR", "e_32.00-005.00", "Morocco"),
        arrayOf("MCO", "e_43.73_007.40", "Monaco"),
        arrayOf("MDA", "e_47.00_029.00", "Moldova"),
        arrayOf("MDG", "e-20.00_047.00", "Madagascar"),
        arrayOf("MDV", "e_03.25_073.00", "Maldives"),
        arrayOf("MEX", "e_23.00-102.00", "Mexico"),
        arrayOf("MHL", "e_09.00_168.00", "Marshall Islands"),
        arrayOf("MKD", "e_41.83_022.00", "North Macedonia"),
        arrayOf("MLI", "e_17.00-004.00", "Mali"),
        arrayOf("MLT", "e_35.83_014.58", "Malta"),
        arrayOf("MMR", "e_22.00_098.00", "Myanmar"),
        arrayOf("MNE", "e_42.50_019.30", "Montenegro"),
        arrayOf("MNG", "e_46.00_105.00", "Mongolia"),
        arrayOf("MNP", "e_15.20_145.75", "Northern Mariana Islands"),
        arrayOf("MOZ", "e-18.25_035.00", "Mozambique"),
        arrayOf("MRT", "e_20.00-012.00", "Mauritania"),
        arrayOf("MSR", "e_16.75-062.20", "Montserrat"),
        arrayOf("MTQ", "e_14.67-061.00", "Martinique"),
        arrayOf("MUS", "e-20.28_057.55", "Mauritius"),
        arrayOf("MWI", "e-13.50_034.00", "Malawi"),
        arrayOf("MYS", "e_02.50_112.50", "Malaysia"),
        arrayOf("MYT", "e-12.83_045.17", "Mayotte"),
        arrayOf("NAM", "e-22.00_017.00", "Namibia"),
        arrayOf("NCL", "e-21.50_165.50", "New Caledonia"),
        arrayOf("NER", "e_16.00_008.00", "Niger"),
        arrayOf("NFK", "e-29.03_167.95", "Norfolk Island"),
        arrayOf("NGA", "e_10.00_008.00", "Nigeria"),
        arrayOf("NIC", "e_13.00-085.00", "Nicaragua"),
        arrayOf("NIU", "e-19.03-169.87", "Niue"),
        arrayOf("NLD", "e_52.50_005.75", "Netherlands"),
        arrayOf("NOR", "e_62.00_010.00", "Norway"),
        arrayOf("NPL", "e_28.00_084.00", "Nepal"),
        arrayOf("NRU", "e-00.53_166.92", "Nauru"),
        arrayOf("NZL", "e-41.00_174.00", "New Zealand"),
        arrayOf("OMN", "e_21.00_057.00", "Oman"),
        arrayOf("PAK", "e_30.00_070.00", "Pakistan"),
        arrayOf("PAN", "e_09.00-080.00", "Panama"),
        arrayOf("PCN", "e-25.07-130.10", "Pitcairn"),
        arrayOf("PER", "e-10.00-076.00", "Peru"),
        arrayOf("PHL", "e_13.00_122.00", "Philippines"),
        arrayOf("PLW", "e_07.50_134.50", "Palau"),
        arrayOf("PNG", "e-06.00_147.00", "Papua New Guinea"),
        arrayOf("POL", "e_52.00_020.00", "Poland"),
        arrayOf("PRI", "e_18.25-066.50", "Puerto Rico"),
        arrayOf("PRK", "e_40.00_127.00", "North Korea"),
        arrayOf("PRT", "e_39.50-008.00", "Portugal"),
        arrayOf("PRY", "e-23.00-058.00", "Paraguay"),
        arrayOf("PSE", "e_32.00_035.25", "Palestine, State of"),
        arrayOf("PYF", "e-15.00-140.00", "French Polynesia"),
        arrayOf("QAT", "e_25.50_051.25", "Qatar"),
        arrayOf("REU", "e-21.10_055.60", "Réunion"),
        arrayOf("ROU", "e_46.00_025.00", "Romania"),
        arrayOf("RUS", "e_60.00_100.00", "Russian Federation"),
        arrayOf("RWA", "e-02.00_030.00", "Rwanda"),
        arrayOf("SAU", "e_25.00_045.00", "Saudi Arabia"),
        arrayOf("SDN", "e_15.00_030.00", "Sudan"),
        arrayOf("SEN", "e_14.00-014.00", "Senegal"),
        arrayOf("SGP", "e_01.37_103.80", "Singapore"),
        arrayOf("SGS", "e-54.50-037.00", "South Georgia and the South Sandwich Islands"),
        arrayOf("SHN", "e-15.95-005.70", "Saint Helena, Ascension and Tristan da Cunha"),
        arrayOf("SJM", "e_78.00_020.00", "Svalbard and Jan Mayen"),
        arrayOf("SLB", "e-08.00_159.00", "Solomon Islands"),
        arrayOf("SLE", "e_08.50-011.50", "Sierra Leone"),
        arrayOf("SLV", "e_13.83-088.92", "El Salvador"),
        arrayOf("SMR", "e_43.77_012.42", "San Marino"),
        arrayOf("SOM", "e_10.00_049.00", "Somalia"),
        arrayOf("SPM", "e_46.83-056.33", "Saint Pierre and Miquelon"),
        arrayOf("SRB", "e_44.00_021.00", "Serbia"),
        arrayOf("SSD", "e_08.00_030.00", "South Sudan"),
        arrayOf("STP", "e_01.00_007.00", "Sao Tome and Principe"),
        arrayOf("SUR", "e_04.00-056.00", "Suriname"),
        arrayOf("SVK", "e_48.67_019.50", "Slovakia"),
        arrayOf("SVN", "e_46.12_014.82", "Slovenia"),
        arrayOf("SWE", "e_62.00_015.00", "Sweden"),
        arrayOf("SWZ", "e-26.50_031.50", "Eswatini"),
        arrayOf("SXM", "e_18.03-063.07", "Sint Maarten (Dutch part)"),
        arrayOf("SYC", "e-04.58_055.67", "Seychelles"),
        arrayOf("SYR", "e_35.00_038.00", "Syria"),
        arrayOf("TCA", "e_21.75-071.58", "Turks and Caicos Islands"),
        arrayOf("TCD", "e_15.00_019.00", "Chad"),
        arrayOf("TGO", "e_08.00_001.17", "Togo"),
        arrayOf("THA", "e_15.00_100.00", "Thailand"),
        arrayOf("TJK", "e_39.00_071.00", "Tajikistan"),
        arrayOf("TKL", "e-09.00-172.00", "Tokelau"),
        arrayOf("TKM", "e_40.00_060.00", "Turkmenistan"),
        arrayOf("TLS", "e-08.83_125.92", "Timor-Leste"),
        arrayOf("TON", "e-20.00-175.00", "Tonga"),
        arrayOf("TTO", "e_11.00-061.00", "Trinidad and Tobago"),
        arrayOf("TUN", "e_34.00_009.00", "Tunisia"),
        arrayOf("TUR", "e_39.00_035.00", "Türkiye"),
        arrayOf("TUV", "e-08.00_178.00", "Tuvalu"),
        arrayOf("TWN", "e_23.50_121.00", "Taiwan"),
        arrayOf("TZA", "e-06.00_035.00", "Tanzania"),
        arrayOf("UGA", "e_01.00_032.00", "Uganda"),
        arrayOf("UKR", "e_49.00_032.00", "Ukraine"),
        arrayOf("UMI", "e_19.28_166.60", "United States Minor Outlying Islands"),
        arrayOf("URY", "e-33.00-056.00", "Uruguay"),
        arrayOf("USA", "e_38.00-097.00", "United States"),
        arrayOf("UZB", "e_41.00_064.00", "Uzbekistan"),
        arrayOf("VAT", "e_41.90_012.45", "Holy See (Vatican City State)"),
        arrayOf("VCT", "e_13.25-061.20", "Saint Vincent and the Grenadines"),
        arrayOf("VEN", "e_08.00-066.00", "Venezuela"),
        arrayOf("VGB", "e_18.50-064.50", "Virgin Islands, British"),
        arrayOf("VIR", "e_18.33-064.83", "Virgin Islands, U.S."),
        arrayOf("VNM", "e_16.17_107.83", "Vietnam"),
        arrayOf("VUT", "e-16.00_167.00", "Vanuatu"),
        arrayOf("WLF", "e-13.30-176.20", "Wallis and Futuna"),
        arrayOf("WSM", "e-13.58-172.33", "Samoa"),
        arrayOf("YEM", "e_15.00_048.00", "Yemen"),
        arrayOf("ZAF", "e-29.00_024.00", "South Africa"),
        arrayOf("ZMB", "e-15.00_030.00", "Zambia"),
        arrayOf("ZWE", "e-20.00_030.00", "Zimbabwe"),
    )

    /**
     * Letters beyond ASCII that have a transliteration (ICAO Doc 9303 Part 3: Latin letters lose
     * their diacritics except where a digraph is the rule, Cyrillic and Greek as there), sorted
     * ascending. [TRANSLIT_ASCII] holds the replacement of each, index for index.
     */
    val TRANSLIT_CP: IntArray = intArrayOf(
        // À Á Â Ã Ä Å Æ Ç
        0x00C0, 0x00C1, 0x00C2, 0x00C3, 0x00C4, 0x00C5, 0x00C6, 0x00C7,
        // È É Ê Ë Ì Í Î Ï
        0x00C8, 0x00C9, 0x00CA, 0x00CB, 0x00CC, 0x00CD, 0x00CE, 0x00CF,
        // Ð Ñ Ò Ó Ô Õ Ö Ø
        0x00D0, 0x00D1, 0x00D2, 0x00D3, 0x00D4, 0x00D5, 0x00D6, 0x00D8,
        // Ù Ú Û Ü Ý Þ ß à
        0x00D9, 0x00DA, 0x00DB, 0x00DC, 0x00DD, 0x00DE, 0x00DF, 0x00E0,
        // á â ã ä å æ ç è
        0x00E1, 0x00E2, 0x00E3, 0x00E4, 0x00E5, 0x00E6, 0x00E7, 0x00E8,
        // é ê ë ì í î ï ð
        0x00E9, 0x00EA, 0x00EB, 0x00EC, 0x00ED, 0x00EE, 0x00EF, 0x00F0,
        // ñ ò ó ô õ ö ø ù
        0x00F1, 0x00F2, 0x00F3, 0x00F4, 0x00F5, 0x00F6, 0x00F8, 0x00F9,
        // ú û ü ý þ ÿ Ā ā
        0x00FA, 0x00FB, 0x00FC, 0x00FD, 0x00FE, 0x00FF, 0x0100, 0x0101,
        // Ă ă Ą ą Ć ć Ĉ ĉ
        0x0102, 0x0103, 0x0104, 0x0105, 0x0106, 0x0107, 0x0108, 0x0109,
        // Ċ ċ Č č Ď ď Đ đ
        0x010A, 0x010B, 0x010C, 0x010D, 0x010E, 0x010F, 0x0110, 0x0111,
        // Ē ē Ĕ ĕ Ė ė Ę ę
        0x0112, 0x0113, 0x0114, 0x0115, 0x0116, 0x0117, 0x0118, 0x0119,
        // Ě ě Ĝ ĝ Ğ ğ Ġ ġ
        0x011A, 0x011B, 0x011C, 0x011D, 0x011E, 0x011F, 0x0120, 0x0121,
        // Ģ ģ Ĥ ĥ Ħ ħ Ĩ ĩ
        0x0122, 0x0123, 0x0124, 0x0125, 0x0126, 0x0127, 0x0128, 0x0129,
        // Ī ī Ĭ ĭ Į į İ ı
        0x012A, 0x012B, 0x012C, 0x012D, 0x012E, 0x012F, 0x0130, 0x0131,
        // Ĳ ĳ Ĵ ĵ Ķ ķ ĸ Ĺ
        0x0132, 0x0133, 0x0134, 0x0135, 0x0136, 0x0137, 0x0138, 0x0139,
        // ĺ Ļ ļ Ľ ľ Ŀ ŀ Ł
        0x013A, 0x013B, 0x013C, 0x013D, 0x013E, 0x013F, 0x0140, 0x0141,
        // ł Ń ń Ņ ņ Ň ň ŉ
        0x0142, 0x0143, 0x0144, 0x0145, 0x0146, 0x0147, 0x0148, 0x0149,
        // Ŋ ŋ Ō ō Ŏ ŏ Ő ő
        0x014A, 0x014B, 0x014C, 0x014D, 0x014E, 0x014F, 0x0150, 0x0151,
        // Œ œ Ŕ ŕ Ŗ ŗ Ř ř
        0x0152, 0x0153, 0x0154, 0x0155, 0x0156, 0x0157, 0x0158, 0x0159,
        // Ś ś Ŝ ŝ Ş ş Š š
        0x015A, 0x015B, 0x015C, 0x015D, 0x015E, 0x015F, 0x0160, 0x0161,
        // Ţ ţ Ť ť Ŧ ŧ Ũ ũ
        0x0162, 0x0163, 0x0164, 0x0165, 0x0166, 0x0167, 0x0168, 0x0169,
        // Ū ū Ŭ ŭ Ů ů Ű ű
        0x016A, 0x016B, 0x016C, 0x016D, 0x016E, 0x016F, 0x0170, 0x0171,
        // Ų ų Ŵ ŵ Ŷ ŷ Ÿ Ź
        0x0172, 0x0173, 0x0174, 0x0175, 0x0176, 0x0177, 0x0178, 0x0179,
        // ź Ż ż Ž ž ſ ƒ Ơ
        0x017A, 0x017B, 0x017C, 0x017D, 0x017E, 0x017F, 0x0192, 0x01A0,
        // ơ Ư ư Ǎ ǎ Ǐ ǐ Ǒ
        0x01A1, 0x01AF, 0x01B0, 0x01CD, 0x01CE, 0x01CF, 0x01D0, 0x01D1,
        // ǒ Ǔ ǔ Ǖ ǖ Ǘ ǘ Ǚ
        0x01D2, 0x01D3, 0x01D4, 0x01D5, 0x01D6, 0x01D7, 0x01D8, 0x01D9,
        // ǚ Ǜ ǜ Ǟ ǟ Ǡ ǡ Ǧ
        0x01DA, 0x01DB, 0x01DC, 0x01DE, 0x01DF, 0x01E0, 0x01E1, 0x01E6,
        // ǧ Ǩ ǩ Ǫ ǫ Ǭ ǭ ǰ
        0x01E7, 0x01E8, 0x01E9, 0x01EA, 0x01EB, 0x01EC, 0x01ED, 0x01F0,
        // Ǵ ǵ Ǹ ǹ Ǻ ǻ Ȁ ȁ
        0x01F4, 0x01F5, 0x01F8, 0x01F9, 0x01FA, 0x01FB, 0x0200, 0x0201,
        // Ȃ ȃ Ȅ ȅ Ȇ ȇ Ȉ ȉ
        0x0202, 0x0203, 0x0204, 0x0205, 0x0206, 0x0207, 0x0208, 0x0209,
        // Ȋ ȋ Ȍ ȍ Ȏ ȏ Ȑ ȑ
        0x020A, 0x020B, 0x020C, 0x020D, 0x020E, 0x020F, 0x0210, 0x0211,
        // Ȓ ȓ Ȕ ȕ Ȗ ȗ Ș ș
        0x0212, 0x0213, 0x0214, 0x0215, 0x0216, 0x0217, 0x0218, 0x0219,
        // Ț ț Ȟ ȟ Ȧ ȧ Ȩ ȩ
        0x021A, 0x021B, 0x021E, 0x021F, 0x0226, 0x0227, 0x0228, 0x0229,
        // Ȫ ȫ Ȭ ȭ Ȯ ȯ Ȱ ȱ
        0x022A, 0x022B, 0x022C, 0x022D, 0x022E, 0x022F, 0x0230, 0x0231,
        // Ȳ ȳ Ά Έ Ή Ί Ό Ύ
        0x0232, 0x0233, 0x0386, 0x0388, 0x0389, 0x038A, 0x038C, 0x038E,
        // Ώ ΐ Α Β Γ Δ Ε Ζ
        0x038F, 0x0390, 0x0391, 0x0392, 0x0393, 0x0394, 0x0395, 0x0396,
        // Η Θ Ι Κ Λ Μ Ν Ξ
        0x0397, 0x0398, 0x0399, 0x039A, 0x039B, 0x039C, 0x039D, 0x039E,
        // Ο Π Ρ Σ Τ Υ Φ Χ
        0x039F, 0x03A0, 0x03A1, 0x03A3, 0x03A4, 0x03A5, 0x03A6, 0x03A7,
        // Ψ Ω Ϊ Ϋ ά έ ή ί
        0x03A8, 0x03A9, 0x03AA, 0x03AB, 0x03AC, 0x03AD, 0x03AE, 0x03AF,
        // ΰ α β γ δ ε ζ η
        0x03B0, 0x03B1, 0x03B2, 0x03B3, 0x03B4, 0x03B5, 0x03B6, 0x03B7,
        // θ ι κ λ μ ν ξ ο
        0x03B8, 0x03B9, 0x03BA, 0x03BB, 0x03BC, 0x03BD, 0x03BE, 0x03BF,
        // π ρ ς σ τ υ φ χ
        0x03C0, 0x03C1, 0x03C2, 0x03C3, 0x03C4, 0x03C5, 0x03C6, 0x03C7,
        // ψ ω ϊ ϋ ό ύ ώ Ѐ
        0x03C8, 0x03C9, 0x03CA, 0x03CB, 0x03CC, 0x03CD, 0x03CE, 0x0400,
        // Ё Ђ Ѓ Є Ѕ І Ї Ј
        0x0401, 0x0402, 0x0403, 0x0404, 0x0405, 0x0406, 0x0407, 0x0408,
        // Љ Њ Ћ Ќ Ѝ Ў Џ А
        0x0409, 0x040A, 0x040B, 0x040C, 0x040D, 0x040E, 0x040F, 0x0410,
        // Б В Г Д Е Ж З И
        0x0411, 0x0412, 0x0413, 0x0414, 0x0415, 0x0416, 0x0417, 0x0418,
        // Й К Л М Н О П Р
        0x0419, 0x041A, 0x041B, 0x041C, 0x041D, 0x041E, 0x041F, 0x0420,
        // С Т У Ф Х Ц Ч Ш
        0x0421, 0x0422, 0x0423, 0x0424, 0x0425, 0x0426, 0x0427, 0x0428,
        // Щ Ъ Ы Э Ю Я а б
        0x0429, 0x042A, 0x042B, 0x042D, 0x042E, 0x042F, 0x0430, 0x0431,
        // в г д е ж з и й
        0x0432, 0x0433, 0x0434, 0x0435, 0x0436, 0x0437, 0x0438, 0x0439,
        // к л м н о п р с
        0x043A, 0x043B, 0x043C, 0x043D, 0x043E, 0x043F, 0x0440, 0x0441,
        // т у ф х ц ч ш щ
        0x0442, 0x0443, 0x0444, 0x0445, 0x0446, 0x0447, 0x0448, 0x0449,
        // ъ ы э ю я ѐ ё ђ
        0x044A, 0x044B, 0x044D, 0x044E, 0x044F, 0x0450, 0x0451, 0x0452,
        // ѓ є ѕ і ї ј љ њ
        0x0453, 0x0454, 0x0455, 0x0456, 0x0457, 0x0458, 0x0459, 0x045A,
        // ћ ќ ѝ ў џ Ґ ґ
        0x045B, 0x045C, 0x045D, 0x045E, 0x045F, 0x0490, 0x0491,
    )

    /** The replacement of [TRANSLIT_CP]`[i]`. */
    val TRANSLIT_ASCII: Array<String> = arrayOf(
        // À Á Â Ã Ä Å Æ Ç
        "A", "A", "A", "A", "AE", "AA", "AE", "C",
        // È É Ê Ë Ì Í Î Ï
        "E", "E", "E", "E", "I", "I", "I", "I",
        // Ð Ñ Ò Ó Ô Õ Ö Ø
        "D", "N", "O", "O", "O", "O", "OE", "OE",
        // Ù Ú Û Ü Ý Þ ß à
        "U", "U", "U", "UE", "Y", "TH", "SS", "A",
        // á â ã ä å æ ç è
        "A", "A", "A", "AE", "AA", "AE", "C", "E",
        // é ê ë ì í î ï ð
        "E", "E", "E", "I", "I", "I", "I", "D",
        // ñ ò ó ô õ ö ø ù
        "N", "O", "O", "O", "O", "OE", "OE", "U",
        // ú û ü ý þ ÿ Ā ā
        "U", "U", "UE", "Y", "TH", "Y", "A", "A",
        // Ă ă Ą ą Ć ć Ĉ ĉ
        "A", "A", "A", "A", "C", "C", "C", "C",
        // Ċ ċ Č č Ď ď Đ đ
        "C", "C", "C", "C", "D", "D", "D", "D",
        // Ē ē Ĕ ĕ Ė ė Ę ę
        "E", "E", "E", "E", "E", "E", "E", "E",
        // Ě ě Ĝ ĝ Ğ ğ Ġ ġ
        "E", "E", "G", "G", "G", "G", "G", "G",
        // Ģ ģ Ĥ ĥ Ħ ħ Ĩ ĩ
        "G", "G", "H", "H", "H", "H", "I", "I",
        // Ī ī Ĭ ĭ Į į İ ı
        "I", "I", "I", "I", "I", "I", "I", "I",
        // Ĳ ĳ Ĵ ĵ Ķ ķ ĸ Ĺ
        "IJ", "IJ", "J", "J", "K", "K", "K", "L",
        // ĺ Ļ ļ Ľ ľ Ŀ ŀ Ł
        "L", "L", "L", "L", "L", "L", "L", "L",
        // ł Ń ń Ņ ņ Ň ň ŉ
        "L", "N", "N", "N", "N", "N", "N", "N",
        // Ŋ ŋ Ō ō Ŏ ŏ Ő ő
        "N", "N", "O", "O", "O", "O", "O", "O",
        // Œ œ Ŕ ŕ Ŗ ŗ Ř ř
        "OE", "OE", "R", "R", "R", "R", "R", "R",
        // Ś ś Ŝ ŝ Ş ş Š š
        "S", "S", "S", "S", "S", "S", "S", "S",
        // Ţ ţ Ť ť Ŧ ŧ Ũ ũ
        "T", "T", "T", "T", "T", "T", "U", "U",
        // Ū ū Ŭ ŭ Ů ů Ű ű
        "U", "U", "U", "U", "U", "U", "U", "U",
        // Ų ų Ŵ ŵ Ŷ ŷ Ÿ Ź
        "U", "U", "W", "W", "Y", "Y", "Y", "Z",
        // ź Ż ż Ž ž ſ ƒ Ơ
        "Z", "Z", "Z", "Z", "Z", "S", "F", "O",
        // ơ Ư ư Ǎ ǎ Ǐ ǐ Ǒ
        "O", "U", "U", "A", "A", "I", "I", "O",
        // ǒ Ǔ ǔ Ǖ ǖ Ǘ ǘ Ǚ
        "O", "U", "U", "U", "U", "U", "U", "U",
        // ǚ Ǜ ǜ Ǟ ǟ Ǡ ǡ Ǧ
        "U", "U", "U", "A", "A", "A", "A", "G",
        // ǧ Ǩ ǩ Ǫ ǫ Ǭ ǭ ǰ
        "G", "K", "K", "O", "O", "O", "O", "J",
        // Ǵ ǵ Ǹ ǹ Ǻ ǻ Ȁ ȁ
        "G", "G", "N", "N", "A", "A", "A", "A",
        // Ȃ ȃ Ȅ ȅ Ȇ ȇ Ȉ ȉ
        "A", "A", "E", "E", "E", "E", "I", "I",
        // Ȋ ȋ Ȍ ȍ Ȏ ȏ Ȑ ȑ
        "I", "I", "O", "O", "O", "O", "R", "R",
        // Ȓ ȓ Ȕ ȕ Ȗ ȗ Ș ș
        "R", "R", "U", "U", "U", "U", "S", "S",
        // Ț ț Ȟ ȟ Ȧ ȧ Ȩ ȩ
        "T", "T", "H", "H", "A", "A", "E", "E",
        // Ȫ ȫ Ȭ ȭ Ȯ ȯ Ȱ ȱ
        "O", "O", "O", "O", "O", "O", "O", "O",
        // Ȳ ȳ Ά Έ Ή Ί Ό Ύ
        "Y", "Y", "A", "E", "I", "I", "O", "Y",
        // Ώ ΐ Α Β Γ Δ Ε Ζ
        "O", "I", "A", "V", "G", "D", "E", "Z",
        // Η Θ Ι Κ Λ Μ Ν Ξ
        "I", "TH", "I", "K", "L", "M", "N", "X",
        // Ο Π Ρ Σ Τ Υ Φ Χ
        "O", "P", "R", "S", "T", "Y", "F", "CH",
        // Ψ Ω Ϊ Ϋ ά έ ή ί
        "PS", "O", "I", "Y", "A", "E", "I", "I",
        // ΰ α β γ δ ε ζ η
        "Y", "A", "V", "G", "D", "E", "Z", "I",
        // θ ι κ λ μ ν ξ ο
        "TH", "I", "K", "L", "M", "N", "X", "O",
        // π ρ ς σ τ υ φ χ
        "P", "R", "S", "S", "T", "Y", "F", "CH",
        // ψ ω ϊ ϋ ό ύ ώ Ѐ
        "PS", "O", "I", "Y", "O", "Y", "O", "E",
        // Ё Ђ Ѓ Є Ѕ І Ї Ј
        "E", "D", "G", "IE", "DZ", "I", "I", "J",
        // Љ Њ Ћ Ќ Ѝ Ў Џ А
        "LJ", "NJ", "C", "K", "I", "U", "DZ", "A",
        // Б В Г Д Е Ж З И
        "B", "V", "G", "D", "E", "ZH", "Z", "I",
        // Й К Л М Н О П Р
        "I", "K", "L", "M", "N", "O", "P", "R",
        // С Т У Ф Х Ц Ч Ш
        "S", "T", "U", "F", "KH", "TS", "CH", "SH",
        // Щ Ъ Ы Э Ю Я а б
        "SHCH", "IE", "Y", "E", "IU", "IA", "A", "B",
        // в г д е ж з и й
        "V", "G", "D", "E", "ZH", "Z", "I", "I",
        // к л м н о п р с
        "K", "L", "M", "N", "O", "P", "R", "S",
        // т у ф х ц ч ш щ
        "T", "U", "F", "KH", "TS", "CH", "SH", "SHCH",
        // ъ ы э ю я ѐ ё ђ
        "IE", "Y", "E", "IU", "IA", "E", "E", "D",
        // ѓ є ѕ і ї ј љ њ
        "G", "IE", "DZ", "I", "I", "J", "LJ", "NJ",
        // ћ ќ ѝ ў џ Ґ ґ
        "C", "K", "I", "U", "DZ", "G", "G",
    )
}

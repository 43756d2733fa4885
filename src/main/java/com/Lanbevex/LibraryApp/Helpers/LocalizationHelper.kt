/*
 * Turns a language code into a readable language name taken from the app's string resources, so
 * the name shown follows the app's current translation. The single method runs a long when chain
 * from top to bottom and returns the resource for the first code that matches. It accepts both
 * two-letter and three-letter codes for most languages. Null input gives an empty string and any
 * code not listed gives the generic others string, so the caller always gets a non-null value.
 */
package com.Lanbevex.LibraryApp.Helpers

import android.content.Context
import com.Lanbevex.LibraryApp.R
import java.util.Locale

/**
 * Holds no state, so an instance can be created wherever a Context is at hand and reused freely.
 */
class LocalizationHelper {

    /**
     * The input is case-folded with the device default locale before each comparison and is not
     * trimmed, so "SWE" and "swe" both resolve to Swedish, while " swe" or "sv-SE" fall through to
     * the others string. Each branch folds the string again rather than once up front, and the
     * first branch that matches decides the result.
     */
    fun getLanguage(lang: String?, context:Context): String {
        return when {
            // Checked first so the safe-call chains below never see null; an empty string, by
            // contrast, is not null and ends in the others branch.
            lang == null -> ""
            // Upper-case checks for SV, EN and FI come before the lower-case list; for example
            // "Fi" upper-cases to "FI" and stops here, while "fi" reaches the later lower-case
            // branch with the same Finnish result.
            lang?.uppercase(Locale.getDefault()) == "SV" ->  context.getString(R.string.language_swedish)
            lang?.uppercase(Locale.getDefault()) == "EN" ->  context.getString(R.string.language_english)
            lang?.uppercase(Locale.getDefault()) == "FI" ->  context.getString(R.string.language_finnish)
            lang?.lowercase(Locale.getDefault()) == "ar" ->  context.getString(R.string.language_arabic)
            lang?.lowercase(Locale.getDefault()) == "cs" ->  context.getString(R.string.language_czech)
            lang?.lowercase(Locale.getDefault()) == "da" ->  context.getString(R.string.language_danish)
            lang?.lowercase(Locale.getDefault()) == "de" ->  context.getString(R.string.language_german)
            lang?.lowercase(Locale.getDefault()) == "en" ->  context.getString(R.string.language_english)
            lang?.lowercase(Locale.getDefault()) == "es" ->  context.getString(R.string.language_spanish)
            lang?.lowercase(Locale.getDefault()) == "et" ->  context.getString(R.string.language_estonian)
            lang?.lowercase(Locale.getDefault()) == "fa" ->  context.getString(R.string.language_persian)
            lang?.lowercase(Locale.getDefault()) == "fi" ->  context.getString(R.string.language_finnish)
            lang?.lowercase(Locale.getDefault()) == "fr" ->  context.getString(R.string.language_french)
            lang?.lowercase(Locale.getDefault()) == "it" ->  context.getString(R.string.language_italian)
            lang?.lowercase(Locale.getDefault()) == "ja" ->  context.getString(R.string.language_japanese)
            lang?.lowercase(Locale.getDefault()) == "ku" ->  context.getString(R.string.language_kurdish)
            lang?.lowercase(Locale.getDefault()) == "mk" ->  context.getString(R.string.language_macedonian)
            lang?.lowercase(Locale.getDefault()) == "nl" ->  context.getString(R.string.language_dutch)
            lang?.lowercase(Locale.getDefault()) == "no" ->  context.getString(R.string.language_norwegian)
            lang?.lowercase(Locale.getDefault()) == "pl" ->  context.getString(R.string.language_polish)
            lang?.lowercase(Locale.getDefault()) == "pt" ->  context.getString(R.string.language_portugese)
            lang?.lowercase(Locale.getDefault()) == "ro" ->  context.getString(R.string.language_romanian)
            lang?.lowercase(Locale.getDefault()) == "ru" ->  context.getString(R.string.language_russian)
            // The two-letter code se yields the general Sami name, while the three-letter codes
            // sme and smj further down yield separate Northern and Lule Sami names.
            lang?.lowercase(Locale.getDefault()) == "se" ->  context.getString(R.string.language_sami)
            lang?.lowercase(Locale.getDefault()) == "sk" ->  context.getString(R.string.language_slovak)
            lang?.lowercase(Locale.getDefault()) == "so" ->  context.getString(R.string.language_somali)
            lang?.lowercase(Locale.getDefault()) == "sr" ->  context.getString(R.string.language_serbian)
            lang?.lowercase(Locale.getDefault()) == "sv" ->  context.getString(R.string.language_swedish)
            lang?.lowercase(Locale.getDefault()) == "th" ->  context.getString(R.string.language_thai)
            lang?.lowercase(Locale.getDefault()) == "tr" ->  context.getString(R.string.language_turkish)
            lang?.lowercase(Locale.getDefault()) == "vi" ->  context.getString(R.string.language_vietnamese)
            lang?.lowercase(Locale.getDefault()) == "zh" ->  context.getString(R.string.language_chinese)
            // From here the three-letter forms repeat the languages above and map to the same
            // resources, so "ara" and "ar" both give the Arabic name.
            lang?.lowercase(Locale.getDefault()) == "ara" ->  context.getString(R.string.language_arabic)
            lang?.lowercase(Locale.getDefault()) == "ces" ->  context.getString(R.string.language_czech)
            lang?.lowercase(Locale.getDefault()) == "dan" ->  context.getString(R.string.language_danish)
            lang?.lowercase(Locale.getDefault()) == "deu" ->  context.getString(R.string.language_german)
            lang?.lowercase(Locale.getDefault()) == "eng" ->  context.getString(R.string.language_english)
            lang?.lowercase(Locale.getDefault()) == "est" ->  context.getString(R.string.language_estonian)
            lang?.lowercase(Locale.getDefault()) == "fas" ->  context.getString(R.string.language_persian)
            lang?.lowercase(Locale.getDefault()) == "fin" ->  context.getString(R.string.language_finnish)
            // fit has no two-letter counterpart in this chain and is the only route to the
            // Tornedalen Finnish name.
            lang?.lowercase(Locale.getDefault()) == "fit" ->  context.getString(R.string.language_tornedalen_finnish)
            lang?.lowercase(Locale.getDefault()) == "fra" ->  context.getString(R.string.language_french)
            lang?.lowercase(Locale.getDefault()) == "ita" ->  context.getString(R.string.language_italian)
            lang?.lowercase(Locale.getDefault()) == "jpn" ->  context.getString(R.string.language_japanese)
            lang?.lowercase(Locale.getDefault()) == "kur" ->  context.getString(R.string.language_kurdish)
            lang?.lowercase(Locale.getDefault()) == "mkd" ->  context.getString(R.string.language_macedonian)
            lang?.lowercase(Locale.getDefault()) == "nld" ->  context.getString(R.string.language_dutch)
            lang?.lowercase(Locale.getDefault()) == "nor" ->  context.getString(R.string.language_norwegian)
            lang?.lowercase(Locale.getDefault()) == "pol" ->  context.getString(R.string.language_polish)
            lang?.lowercase(Locale.getDefault()) == "por" ->  context.getString(R.string.language_portugese)
            lang?.lowercase(Locale.getDefault()) == "ron" ->  context.getString(R.string.language_romanian)
            lang?.lowercase(Locale.getDefault()) == "rus" ->  context.getString(R.string.language_russian)
            lang?.lowercase(Locale.getDefault()) == "slk" ->  context.getString(R.string.language_slovak)
            lang?.lowercase(Locale.getDefault()) == "sme" ->  context.getString(R.string.language_northern_sami)
            lang?.lowercase(Locale.getDefault()) == "smj" ->  context.getString(R.string.language_lule_sami)
            lang?.lowercase(Locale.getDefault()) == "som" ->  context.getString(R.string.language_somali)
            lang?.lowercase(Locale.getDefault()) == "spa" ->  context.getString(R.string.language_spanish)
            lang?.lowercase(Locale.getDefault()) == "srp" ->  context.getString(R.string.language_serbian)
            lang?.lowercase(Locale.getDefault()) == "swe" ->  context.getString(R.string.language_swedish)
            lang?.lowercase(Locale.getDefault()) == "tha" ->  context.getString(R.string.language_thai)
            lang?.lowercase(Locale.getDefault()) == "tur" ->  context.getString(R.string.language_turkish)
            lang?.lowercase(Locale.getDefault()) == "vie" ->  context.getString(R.string.language_vietnamese)
            lang?.lowercase(Locale.getDefault()) == "zho" ->  context.getString(R.string.language_chinese)
            else -> context.getString(R.string.others)
        }
    }

}

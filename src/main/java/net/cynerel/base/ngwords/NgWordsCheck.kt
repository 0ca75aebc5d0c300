/*
 * Reads the NG words once, at construction. Empty pieces from "a||b" or from an empty preference
 * are dropped because contains("") is true for every title. With no words, isOk always returns
 * true.
 */
package net.cynerel.base.ngwords

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * NGワードのチェック。NGワードは設定 "ngWords" に "|" 区切りで保存されている
 */
class NgWordsCheck(context: Context) {
    private val mNgWords: List<String> =
        (PreferenceManager.getDefaultSharedPreferences(context).getString("ngWords", "") ?: "")
            .split("|").filter { it.isNotEmpty() }

    /**
     * タイトルにNGワードを含まなければ true
     */
    fun isOk(title: String): Boolean {
        return mNgWords.none { title.contains(it) }
    }
}

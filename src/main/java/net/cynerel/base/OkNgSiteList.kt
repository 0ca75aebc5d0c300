/*
 * Reads the excluded site URLs once, at construction. Splitting "a||b" leaves an empty piece,
 * which is dropped because it would match every URL.
 */
package net.cynerel.base

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * 除外リスト。まとめて表示する一覧から除くサイトのURLが設定 "ngSites" に "|" 区切りで保存されている
 */
class OkNgSiteList(context: Context) {
    private val mNgSites: List<String> =
        (PreferenceManager.getDefaultSharedPreferences(context).getString("ngSites", "") ?: "")
            .split("|").filter { it.isNotEmpty() }

    /**
     * 記事のURLが除外リストのどのサイトにも当たらなければ true
     */
    fun isOk(url: String?): Boolean {
        // A null url never makes contains true, so it counts as ok.
        return mNgSites.none { url?.contains(it) == true }
    }
}

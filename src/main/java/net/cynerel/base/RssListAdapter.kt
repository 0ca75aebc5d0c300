/*
 * Turns a mixed list of articles and ad numbers into rows. A ListItem gets the inflated rss_row
 * layout, and anything else becomes a plain TextView built fresh on each call. Null entries are
 * filtered out and the list is copied into a new ArrayList, so add() calls never change the
 * caller's list.
 */
package net.cynerel.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * 記事一覧のアダプター。行は ListItem (記事) か String (広告ID)
 *
 * @param recommendEnable 複数サイトをまとめた一覧のとき true。記事ごとにサイト名を出す
 */
class RssListAdapter(context: Context, list: List<Any?>?, private val recommendEnable: Boolean) :
    ArrayAdapter<Any>(context, 0, ArrayList<Any>(list?.filterNotNull() ?: emptyList())) {
    private var mIsAnimOn = false
    /**
     * This is read once from a boolean resource. When it is true, article rows get wider card
     * padding.
     */
    private val mIsCard = context.resources.getBoolean(R.bool.card)

    fun setIsAnimOn(isAnimOn: Boolean) {
        mIsAnimOn = isAnimOn
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        if (item !is ListItem) {
            // 広告 (スタンドイン): 広告IDを表示するだけの行
            val ad = TextView(context)
            ad.text = context.getString(R.string.ad_row) + " " + item
            ad.setPadding(24, 24, 24, 24)
            ad.setBackgroundColor(ContextCompat.getColor(context, R.color.ad_row))
            return ad
        }
        // A recycled view is reused only when it is not a TextView. Ad rows are bare TextViews
        // without the row ids, so they are never recycled into article rows.
        val view = if (convertView != null && convertView !is TextView) convertView
        else LayoutInflater.from(context).inflate(R.layout.rss_row, parent, false)
        view.findViewById<TextView>(R.id.row_title).text = item.title
        view.findViewById<TextView>(R.id.row_date).text = item.date
        view.findViewById<TextView>(R.id.row_point).text = item.getmPoint()
        val siteName = view.findViewById<TextView>(R.id.row_site_name)
        siteName.text = item.siteName
        // INVISIBLE rather than GONE keeps the site name's layout space even when it is hidden.
        siteName.visibility = if (recommendEnable) View.VISIBLE else View.INVISIBLE
        view.findViewById<View>(R.id.row_bookmark).visibility =
            if (item.getIsInBookmark()) View.VISIBLE else View.GONE
        paintRead(view, item.isRead)
        if (mIsCard) {
            view.setPadding(32, 24, 32, 24)
        }
        // Only rows built without a view to recycle fade in over 300 ms. A recycled row is not
        // animated again.
        if (mIsAnimOn && convertView == null) {
            view.startAnimation(AlphaAnimation(0f, 1f).apply { duration = 300 })
        }
        return view
    }

    companion object {
        /**
         * 既読の行は背景を既読色にする
         */
        fun paintRead(view: View, isRead: Boolean) {
            // Clearing the background for unread rows matters when a recycled view that was
            // painted as read gets reused.
            if (isRead) {
                view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.read))
            } else {
                view.background = null
            }
        }
    }
}

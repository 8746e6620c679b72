/*
 * Opens a thematic feed for the tapped drawer item, with its slug as the only filter. It reports a
 * click_tag action from the menu, then closes the start drawer.
 */
package fr.torrolix

import android.view.Gravity
import android.view.View
import fr.torrolix.beans.Item
import fr.torrolix.helpers.AnalyticsReporter

class DrawerMenuItemClickListener(private val adapter: MainActivity.DrawerMenuAdapter, private val item: Item) : View.OnClickListener {
    override fun onClick(v: View) {
        val slugList = ArrayList<String>()
        slugList.add(item.slug)
        FeedActivity.startFeed(adapter.activity, "thematic", slugList, item.name, false, item.imageUrl)
        AnalyticsReporter.reportAction(adapter.activity, "click_tag", "menu", item.slug)
        adapter.activity.drawer.closeDrawer(Gravity.START)
    }
}

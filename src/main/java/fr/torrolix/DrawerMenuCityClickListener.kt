/*
 * Opens a city feed for the tapped drawer city, with its slug as the only filter plus its name and
 * image, then closes the start drawer.
 */
package fr.torrolix

import android.view.Gravity
import android.view.View
import fr.torrolix.beans.config.City

internal class DrawerMenuCityClickListener(val adapter: MainActivity.DrawerMenuAdapter, val city: City) : View.OnClickListener {
    override fun onClick(view: View) {
        FeedActivity.startFeed(adapter.activity, "city", arrayListOf(city.slug), city.name, false, city.imageUrl)
        adapter.activity.drawer.closeDrawer(Gravity.START)
    }
}

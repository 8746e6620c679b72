package fr.torrolix.beans.config.ads

import android.util.Log

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fr.torrolix.beans.App
import fr.torrolix.beans.articles.Article
import fr.torrolix.beans.config.Config
import fr.torrolix.beans.config.DisplayRule
import fr.torrolix.helpers.JSONHelper

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the ad targeting configuration read from JSON; the no-argument constructor leaves ads
 * disabled with an empty config map.
 */
class DFPConfiguration() : Serializable {

    var enabled = false
    var config = HashMap<String, Any>()
    var displayRule = DisplayRule()

    /**
     * A JSONException partway through keeps the values already read, so a bad "config" can leave
     * enabled set while config stays empty.
     */
    constructor(json: JSONObject) : this() {
        try {
            enabled = JSONHelper.getBoolean(json, "enabled")
            config = Gson().fromJson(
                json.getJSONObject("config").toString(),
                object : TypeToken<HashMap<String, Any>>() {}.type
            )
            if (JSONHelper.controlItem(json , "display_rules")){
                displayRule = DisplayRule(json.getJSONObject("display_rules"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * This function generates a PublisherAdRequest for the annonce manager.
     *
     * @param type The type of ad slot.
     * @param unit The ad unit ID.
     * @param article The article associated with the ad.
     * @param order The order of the ad.
     * @param filter The filter to apply to the ad.
     * @param values The values to filter by.
     * @return A Pair containing the generated PublisherAdRequest and the ad unit ID.
     */
    fun generateConfig(
        type: Config.AdSlotType,
        unit: Config.DFPAdUnit,
        article: Article?,
        order: Int?,
        filter: String? = null,
        values: List<String>? = null
    ): Pair<PublisherAdRequest, String> {



        /* Builder de base */
        val builder = PublisherAdRequest.Builder()

        builder.setContentUrl("https://www.newspaper.example/")


        var isSubscriber = "0"

        if(App.user!= null && App.user!!.isSubscribed()) isSubscriber = "1"

        /* Génération des paramètres */
        val parameters = mutableMapOf(
            "targeting_version" to "2",
            "new_app" to "yes",
            "pos" to type.toString(),
            "version" to "android-3.11.2",
            "is_subscriber" to isSubscriber
        )

        /* Ajout des params du filtre */
        if(filter != null && values != null) {
            // A filter other than "thematic" or "city" adds no rubrique or locale key, but the
            // values can still become GrNM_tag below.
            when(filter){
                "thematic" -> parameters["GrNM_rubrique"] = values.joinToString(",")
                "city" -> parameters["GrNM_locale"] = values.joinToString(",")
            }
            // The filter values are written as GrNM_tag whatever the filter is; with filter "city"
            // and values [a, b], both GrNM_locale and GrNM_tag become "a,b".
            if (values.isNotEmpty()) {
                parameters["GrNM_tag"] = values.joinToString(",")
            }
        }

        /* Ajout de l'ordre */
        if (order != null) {
            parameters["ban"] = order.toString()
        }


        /* Si présence dun article, ajout de ses infos */
        if(article != null){
            /* ID article + URL */
            parameters["article_id"] = article.id.toString()
            // Overrides the default content URL set above, so article requests carry the article's
            // own URL.
            builder.setContentUrl(article.url)

            /* Tags */
            if (article.tags.isNotEmpty()) {
                // Runs after the filter block, so an article's own tags, cities and thematics
                // replace any filter values for the same key; empty article lists keep them.
                parameters["GrNM_tag"] = article.tags.joinToString(",") { it.slug }
            }

            /* VILLES */
            if (article.cities.isNotEmpty()) {
                parameters["GrNM_locale"] = article.cities.joinToString(",")
            }

            /* RUBRIQUES THEMATIQUE */
            if (article.thematics.isNotEmpty()) {
                parameters["GrNM_rubrique"] = article.thematics.joinToString(",") { it.slug }
            }

        }

        /* Ajout des paramètres */
        for (parameter in parameters) {
            builder.addCustomTargeting(parameter.key, parameter.value)
        }

        // The unit ID is the fixed network prefix, then the app ID, then the unit's string form,
        // with nothing between the last two.
        var unitID = "/NETWORK_CODE/" + App.config.appID + unit

        Log.d("DFP MAJ", parameters.toString())
        Log.d("DFP MAJ", unitID)

        /* Création de la request et de son identifiant */

        return Pair(builder.build(), unitID)

    }

    /**
     * Same targeting as generateConfig, built on AdManagerAdRequest instead of PublisherAdRequest;
     * changes to one should be mirrored in the other.
     */
    fun generateConfigV2(
        type: Config.AdSlotType,
        unit: Config.DFPAdUnit,
        article: Article?,
        order: Int?,
        filter: String? = null,
        values: List<String>? = null
    ): Pair<AdManagerAdRequest, String> {



        /* Builder de base */
        val builder = AdManagerAdRequest.Builder()

        builder.setContentUrl("https://www.newspaper.example/")


        var isSubscriber = "0"

        if(App.user!= null && App.user!!.isSubscribed()) isSubscriber = "1"

        /* Génération des paramètres */
        val parameters = mutableMapOf(
            "targeting_version" to "2",
            "new_app" to "yes",
            "pos" to type.toString(),
            "version" to "android-3.11.2",
            "is_subscriber" to isSubscriber
        )

        /* Ajout des params du filtre */
        if(filter != null && values != null) {
            when(filter){
                "thematic" -> parameters["GrNM_rubrique"] = values.joinToString(",")
                "city" -> parameters["GrNM_locale"] = values.joinToString(",")
            }
            if (values.isNotEmpty()) {
                parameters["GrNM_tag"] = values.joinToString(",")
            }
        }

        /* Ajout de l'ordre */
        if (order != null) {
            parameters["ban"] = order.toString()
        }


        /* Si présence dun article, ajout de ses infos */
        if(article != null){
            /* ID article + URL */
            parameters["article_id"] = article.id.toString()
            builder.setContentUrl(article.url)

            /* Tags */
            if (article.tags.isNotEmpty()) {
                parameters["GrNM_tag"] = article.tags.joinToString(",") { it.slug }
            }

            /* VILLES */
            if (article.cities.isNotEmpty()) {
                parameters["GrNM_locale"] = article.cities.joinToString(",")
            }

            /* RUBRIQUES THEMATIQUE */
            if (article.thematics.isNotEmpty()) {
                parameters["GrNM_rubrique"] = article.thematics.joinToString(",") { it.slug }
            }

        }

        /* Ajout des paramètres */
        for (parameter in parameters) {
            builder.addCustomTargeting(parameter.key, parameter.value)

        }

        var unitID = "/NETWORK_CODE/" + App.config.appID + unit

        Log.d("Ads", parameters.toString())
        Log.d("Ads", unitID)

        /* Création de la request et de son identifiant */

        return Pair(builder.build(), unitID)

    }

    /**
     * Generates a unit ID for the DFP configuration.
     *
     * @param slotType The type of ad slot.
     * @param slotContext The context of the ad slot.
     * @param filter The filter to apply to the ad slot.
     * @param values The values to filter by.
     * @param isTablet Whether the ad slot is for a tablet or not.
     * @return The generated unit ID.
     */
    fun generateUnitId(slotType: Config.AdSlotType, slotContext: Config.AdSlotContext, filter: String, values: List<String>?, isTablet: Boolean): String {

        var unitValue : String? = ""
        var unitID = ""
        var filterValue : String? = ""

        // Each level is added only when its key exists; for example network_id 123, level1 "news",
        // level2 "app" on a tablet gives "/123/news/app_tablette".
        if(config.containsKey("network_id")) unitID += "/"+config["network_id"]
        if(config.containsKey("level1")) unitID += "/"+config["level1"]
        if(config.containsKey("level2")) unitID += "/"+config["level2"] + if(isTablet) "_tablette" else ""
        if(config.containsKey("level3")){
            // Unchecked cast: a level3 value that is not a map throws ClassCastException here,
            // which nothing in this method catches.
            val params  = config["level3"] as MutableMap<String, String>

            filterValue = ""
            // filterValue keeps the filter only when it appears among level3's values, otherwise
            // it falls back to the "default" entry, which may be null.
            for (value in params.values) {
                if(value == filter) {
                    filterValue = value
                }
            }

            if(filterValue!!.isEmpty()){
                filterValue = params["default"]
            }

        }

        // Without level3, filterValue stays empty and this appends a bare "/".
        if(filterValue == "home" && slotContext == Config.AdSlotContext.DETAIL) unitID += "/home_articles" else unitID += "/" + filterValue

        // level4 and its nested level3 map are required; a missing key makes the cast of null
        // throw.
        val params = config["level4"]  as MutableMap<String, Map<String, Any>>
        val level3 = params["level3"] as MutableMap<String, Map<String, Any>>


        /* Valeur level4 trouvée pour l'une des valeurs du filtre, sinon valeur par défaut */
        for(param in level3.keys){
            // Only the level4 entry matching the chosen filterValue is used.
            if(param == filterValue){

                if(level3.containsKey(filterValue)){
                    try{
                        val level4 = level3[filterValue] as MutableMap<String, Map<String, String?>>?

                        if (values != null) {
                            for(id in level4!!.keys){
                                for(val1 in values){
                                    // Takes the first id that matches a value; unitValue is no
                                    // longer empty afterwards, so later ids are skipped.
                                    if(id == val1 && unitValue != null && unitValue.isEmpty()){
                                        unitValue = level4[id]!![slotContext.name.lowercase()]
                                        unitID += "/" + unitValue
                                        break
                                    }
                                }
                            }
                        }
                        // No matching id falls back to the "default" entry for the slot context; a
                        // null result appends "/null".
                        if(unitValue != null && unitValue.isEmpty()){
                            unitValue = level4!!["default"]!![slotContext.name.lowercase()]
                            unitID += "/" + unitValue
                        }

                    }catch (e: ClassCastException){
                        // A level4 entry of the wrong shape is skipped, and that level is left out
                        // of the unit ID.
                        continue
                    }
                }
            }
        }

        // Search requests get an extra fixed segment before the slot type.
        if(filter == "search") unitID += "/divers_home"

        unitID += "/"+slotType

        Log.d("DFP Config", unitID)

        return unitID
    }
}

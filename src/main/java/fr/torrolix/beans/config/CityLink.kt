/*
 * Holds a city's display name together with its slug, both mutable.
 */
package fr.torrolix.beans.config

data class CityLink(var name:String, var slug:String)

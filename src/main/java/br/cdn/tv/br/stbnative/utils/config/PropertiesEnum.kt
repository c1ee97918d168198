/*
 * Maps each configuration setting to its property name, so callers pass Config.get an enum value
 * rather than a raw string.
 */
package br.cdn.tv.br.stbnative.utils.config

/** Keys of configuration.properties, each with the property name that holds it. */
enum class PropertiesEnum(val key: String) {
    BASE_URL("application.base_url"),
    NO_LOGOUT("application.no_logout"),
    IS_PREMIUM("application.is_premium"),
    SHOULD_AUTO_START("application.should_auto_start"),
    SHOULD_UPDATE_XML("application.should_update_xml")
}

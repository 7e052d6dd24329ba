/*
 * Groups channels by group title (a null title becomes "Sin categoría"), then merges titles whose
 * " - " prefix appears in at least two titles into one node named by that prefix; every other
 * title forms its own node.
 */
package com.lorbevan.tv.data.model

fun buildCountryNodes(channels: List<Channel>): List<CountryNode> {
    val rawGroups = channels
        .groupBy { it.groupTitle ?: "Sin categoría" }

    // Para mapear "USA - Deportes" / "USA - Cine" a un nodo "USA" usamos el prefijo
    // SOLO si encontramos al menos 2 categorías con el mismo prefijo.
    val prefixCounts = rawGroups.keys
        .mapNotNull { key ->
            key.substringBefore(" - ", missingDelimiterValue = "").takeIf { it.isNotBlank() }
        }
        .groupingBy { it }
        .eachCount()

    val mapped = mutableMapOf<String, MutableMap<String, List<Channel>>>()

    fun put(prefix: String, groupName: String, channels: List<Channel>) {
        mapped.getOrPut(prefix) { mutableMapOf() }[groupName] = channels
    }

    rawGroups.forEach { (groupTitle, groupChannels) ->
        val prefix = groupTitle.substringBefore(" - ", missingDelimiterValue = "")
        if (prefix.isNotBlank() && (prefixCounts[prefix] ?: 0) >= 2) {
            // E.g. "USA - Cine" is filed as group "Cine" under "USA"; a blank suffix, as in "USA -
            // ", keeps the full title instead.
            val shortGroup = groupTitle.substringAfter(" - ").trim().ifBlank { groupTitle }
            put(prefix, shortGroup, groupChannels)
        } else {
            put(groupTitle, groupTitle, groupChannels)
        }
    }

    // Node order follows the first appearance of each prefix or title, since both groupBy and
    // mutableMapOf keep insertion order.
    return mapped.map { (countryName, groups) -> CountryNode(name = countryName, groups = groups) }
}

package com.lorbevan.tv.data.model

/**
 * Agrupaciones de pantalla construidas a partir de `group-title`.
 *
 * "country" aqui se infiere desde prefijos del titulo tipo "USA - ..." cuando existen
 * al menos 2 categorias con ese mismo prefijo.
 */
data class CountryNode(
    val name: String,
    val groups: Map<String, List<Channel>>
)

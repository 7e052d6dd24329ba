package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps Preferences to the user agent string. */
class UserAgentFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // There is one upstream collection per collector, and it emits even when the agent is
        // unchanged.
        upstream.collect(UserAgentCollector(collector))
    }
}

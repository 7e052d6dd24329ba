/*
 * Each collection re-collects upstream and emits one resume-last-channel Boolean per Preferences
 * snapshot, repeated values included, with true when the key is unset.
 */
package com.lorbevan.tv.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResumeLastChannelFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ResumeLastChannelCollector(collector))
    }
}

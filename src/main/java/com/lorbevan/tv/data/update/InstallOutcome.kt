/*
 * The three results of an APK session install; only Failure carries a message.
 */
package com.lorbevan.tv.data.update

/** Resultado de [installApkViaSession]. */
sealed interface InstallOutcome {
    data object Success : InstallOutcome
    data object UserCancelled : InstallOutcome
    data class Failure(val message: String) : InstallOutcome
}

/*
 * Stand-in for the update server of the settings screen: /update/version.json gives the latest
 * version name and code and the APK's URL (stubs/data/update/version.json, {BASE} replaced), and
 * /update/app.apk the APK file it downloads.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.io.File

internal object UpdateStub {

    fun handle(ex: HttpExchange, base: String) {
        when (val name = ex.requestURI.rawPath.removePrefix("/update/")) {
            "version.json" -> sendText(ex, 200, "application/json; charset=utf-8", dataText("update/version.json", base)!!)
            "app.apk" -> sendBytes(
                ex, 200, "application/vnd.android.package-archive",
                File(dataDir(), "update/$name").readBytes(),
            )
            else -> sendText(ex, 404, "text/plain", "not found")
        }
    }
}

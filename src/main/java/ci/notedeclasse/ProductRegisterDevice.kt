/*
 * Passes the devices path and a JSON object holding the token to api.obj.
 */
package ci.notedeclasse

// Registers the device token; any failure is silently ignored.
internal suspend fun productRegisterDevice(api: Api, token: String) {
    runCatching {
        api.obj(
            "/devices",
            json("token" to token),
        )
    }
}

/*
 * Builds a gateway's logo address from its name, choosing the small or large size folder.
 */
package branding

object GatewayLogos {
    fun getLogoUrl(gateway: String?, small: Boolean): String =
        "https://assets.gateway.example/assets/gatewayLogo/${if (small) "small" else "large"}/$gateway.png"
}

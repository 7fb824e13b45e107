/*
 * Three ways to open a page, each paired with its lowercase string form.
 */
package com.prirovia.gateway.data

enum class OpenType(val type: String) {
    CUSTOMTAB("customtab"),
    WEBVIEW("webview"),
    BROWSER("browser")
}

package text

import android.content.Context
import android.text.Html
import android.text.Spanned

object HtmlFormatter {

    /**
     * Drops what the pattern matches (e.g. whole <style> blocks) and any stray start or end tag
     * left, then renders the HTML.
     */
    fun format(context: Context, html: String, dropPattern: String, startTag: String, endTag: String): Spanned {
        val cleaned = html.replace(Regex(dropPattern, RegexOption.DOT_MATCHES_ALL), "")
            .replace(startTag, "")
            .replace(endTag, "")
        return Html.fromHtml(cleaned, Html.FROM_HTML_MODE_LEGACY)
    }
}

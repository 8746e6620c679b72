package fr.torrolix.uiElements

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

/**
 * Styled text builder: `span { +"plain "; bold { +"strong" } }.build()`. Each nested block
 * applies its style over all the text written inside it.
 */
class Span internal constructor(private val style: Any?) {
    private val parts = mutableListOf<Any>()

    operator fun String.unaryPlus() {
        parts.add(this)
    }

    fun bold(init: Span.() -> Unit) {
        parts.add(Span(StyleSpan(Typeface.BOLD)).apply(init))
    }

    fun build(): CharSequence {
        val text = SpannableStringBuilder()
        for (part in parts) text.append(if (part is Span) part.build() else part as String)
        if (style != null) text.setSpan(style, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}

fun span(init: Span.() -> Unit): Span = Span(null).apply(init)

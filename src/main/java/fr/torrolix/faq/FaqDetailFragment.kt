/*
 * Shows a single Question as HTML in the fragment's root WebView. The question arrives as a
 * Parcelable argument under the key "question", which FaqListFragment puts there when a row is
 * tapped.
 */
package fr.torrolix.faq

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import fr.torrolix.R
import fr.torrolix.beans.faq.Question
import fr.torrolix.elements.NMFragment

class FaqDetailFragment : NMFragment() {

    val question by lazy {
        // Throws if the argument is missing, so this fragment can only be opened with a question
        // bundle.
        requireArguments().getParcelable<Question>("question")!!
    }
    /**
     * Relies on the root of fragment_faq_detail being a WebView; the cast fails otherwise.
     */
    val wv get() = view as WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_faq_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // load html
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the page is loaded with an http base URL so relative links resolve
            // against it; the history URL is left null.
            wv.loadDataWithBaseURL(
                "http://localhost",
                question.asHtml(requireContext()),
                "text/HTML; charset=UTF-8",
                "UTF-8",
                null
            )
        } else {
            // On older versions the view is cleared first, and the HTML is then loaded with no
            // base URL.
            wv.loadUrl("about:blank")
            wv.loadData(
                question.asHtml(requireContext()),
                "text/HTML; charset=UTF-8",
                "UTF-8"
            )
        }
    }
}

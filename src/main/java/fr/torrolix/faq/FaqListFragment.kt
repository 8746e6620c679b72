/*
 * Shows the FAQ from the app config as a two-level list. The outer RecyclerView has one row per
 * FAQ section, and each row holds a nested RecyclerView of that section's questions. Tapping a
 * question navigates to faqDetail and passes the Question as a Parcelable under "question", which
 * FaqDetailFragment reads. Both adapters are ListAdapters whose DiffUtil callbacks match items by
 * title or question text and compare their contents with equals.
 */
package fr.torrolix.faq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import fr.torrolix.R
import fr.torrolix.beans.App
import fr.torrolix.beans.faq.FAQ
import fr.torrolix.beans.faq.Question
import fr.torrolix.elements.NMFragment
import fr.torrolix.helpers.bindView

class FaqListFragment : NMFragment() {
    /**
     * Relies on the root of fragment_faq_list being a RecyclerView.
     */
    val rv get() = view as RecyclerView
    val navController: NavController by lazy {
        // Finds the controller of the enclosing NavHostFragment, which is the same one FaqActivity
        // uses.
        NavHostFragment.findNavController(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_faq_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // create adapter
        val adapter = FAQAdapter()
        // The config list is submitted once, each time the view is created, and is not refreshed
        // afterwards.
        adapter.submitList(App.getConfig(requireContext()).faq)
        rv.adapter = adapter
        rv.layoutManager = LinearLayoutManager(requireContext())
    }

    // region FAQ

    inner class FAQAdapter :
        ListAdapter<FAQ, FAQAdapter.FaqHolder>(object : DiffUtil.ItemCallback<FAQ>() {
            /**
             * Sections count as the same item when their titles match, so two sections with one
             * title are treated as a single identity during diffing.
             */
            override fun areItemsTheSame(oldItem: FAQ, newItem: FAQ) =
                oldItem.title == newItem.title

            override fun areContentsTheSame(oldItem: FAQ, newItem: FAQ) =
                oldItem == newItem
        }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_faq, parent, false)
            return FaqHolder(view)
        }

        override fun onBindViewHolder(holder: FaqHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class FaqHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle by bindView<TextView>(fr.torrolix.varmatin.R.id.tvTitle)
            val rv by bindView<RecyclerView>(R.id.rvQuestions)

            /**
             * Holders are reused across sections, so each bind builds a fresh QuestionAdapter and
             * layout manager instead of updating the previous section's list.
             */
            fun bind(faq: FAQ) {
                tvTitle.text = faq.title
                // create adapter
                val adapter = QuestionAdapter()
                adapter.submitList(faq.questions)
                rv.adapter = adapter
                rv.layoutManager = LinearLayoutManager(requireContext())
            }
        }
    }

    // endregion

    // region QUESTION

    inner class QuestionAdapter :
        ListAdapter<Question, QuestionAdapter.QuestionHolder>(object :
            DiffUtil.ItemCallback<Question>() {
            /**
             * Questions are matched by their text, so an edited answer under the same text is
             * handled as a content change of the same item.
             */
            override fun areItemsTheSame(oldItem: Question, newItem: Question) =
                oldItem.question == newItem.question

            override fun areContentsTheSame(oldItem: Question, newItem: Question) =
                oldItem == newItem
        }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_faq_question, parent, false)
            return QuestionHolder(view)
        }

        override fun onBindViewHolder(holder: QuestionHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class QuestionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvQuestion by bindView<TextView>(R.id.tvQuestion)

            /**
             * The listener is set once per holder in init. It reads the item at click time through
             * adapterPosition, so it follows whatever question the holder is currently bound to.
             */
            init {
                // open the detail of the clicked question
                itemView.setOnClickListener {
                    // The bundle key must be "question", because FaqDetailFragment reads that
                    // exact key.
                    navController.navigate(R.id.faqDetail, Bundle().apply {
                        putParcelable("question", getItem(adapterPosition))
                    })
                }
            }

            fun bind(question: Question) {
                tvQuestion.text = question.question
            }
        }
    }

    // endregion
}

/*
 * Holds a titled list of questions, either empty or built from a JSON object whose "questions"
 * array is turned into Question objects one entry at a time.
 */
package fr.torrolix.beans.faq

import java.io.Serializable

import org.json.JSONObject

data class FAQ(var title: String,
               var questions: List<Question>) : Serializable {

    constructor(): this("", listOf())

    /**
     * If the "title" or "questions" key is missing, JSONException is thrown. An empty array gives
     * an empty list.
     */
    constructor(json: JSONObject) : this() {
        this.title = json.getString("title")

        val questionsJSON =  json.getJSONArray("questions")
        val questionsList = mutableListOf<Question>()

        for (i in 0 until questionsJSON.length()) {
            questionsList.add(Question(questionsJSON.getJSONObject(i)))
        }

        this.questions = questionsList
    }
}

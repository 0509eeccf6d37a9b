/*
 * Holds an open ticket's header fields and its professional lines, derives the ticket total from
 * those lines, and converts the ticket to and from a JSONObject. json() and from() use the same
 * keys, and each line is delegated to ProfessionalLine's own JSON methods.
 */
package cl.torneren.pos

import org.json.JSONArray
import org.json.JSONObject

data class OpenTicket(
    val id: String,
    val reference: String,
    val customer: String,
    val owner: String,
    val updatedAt: Long,
    val lines: List<ProfessionalLine>
) {
    /**
     * Quantity is widened to Long before multiplying, so the sum is a Long; for example, lines of
     * 3 x 1500 and 2 x 200 give 4900, and an empty list gives 0.
     */
    val total: Long get() = lines.sumOf { it.quantity.toLong() * it.price }
    fun json() = JSONObject()
        .put("id", id)
        .put("reference", reference)
        .put("customer", customer)
        .put("owner", owner)
        .put("updatedAt", updatedAt)
        .put("lines", JSONArray().also { array -> lines.forEach { array.put(it.json()) } })

    companion object {
        // The lines are parsed in array order, and org.json's getString, getLong and getJSONArray
        // throw JSONException when a key is missing.
        fun from(j: JSONObject): OpenTicket {
            val rawLines = j.getJSONArray("lines")
            val parsed = buildList {
                for (i in 0 until rawLines.length()) add(ProfessionalLine.from(rawLines.getJSONObject(i)))
            }
            return OpenTicket(
                j.getString("id"), j.getString("reference"), j.getString("customer"), j.getString("owner"),
                j.getLong("updatedAt"), parsed
            )
        }
    }
}

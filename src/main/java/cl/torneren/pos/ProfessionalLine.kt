/*
 * Holds one order line and converts it to and from a JSONObject whose keys match in both
 * directions, so the output of json() can be read back by from().
 */
package cl.torneren.pos

import org.json.JSONObject

data class ProfessionalLine(val productId: Int, val name: String, val category: String, val quantity: Int, val price: Int) {
    fun json(): JSONObject = JSONObject().put("id", productId).put("name", name)
        .put("category", category).put("quantity", quantity).put("price", price)

    companion object {
        fun from(j: JSONObject): ProfessionalLine = ProfessionalLine(
            j.getInt("id"), j.getString("name"), j.getString("category"),
            j.getInt("quantity"), j.getInt("price")
        )
    }
}

/*
 * Persists StockMovement records as one JSON array string in private SharedPreferences.
 * addMovement loads the whole list through loadMovements, inserts the new entry first and rewrites
 * everything through saveMovements, so each add reads and writes the full list. Unreadable stored
 * data loads as an empty list.
 */
package cl.torneren.pos

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object InventoryStorage {
    private const val PREFS_NAME = "torneren_inventory"
    private const val KEY_MOVEMENTS = "stock_movements"

    fun addMovement(context: Context, movement: StockMovement) {
        val movements = loadMovements(context).toMutableList()

        // With 1000 entries already stored, inserting at 0 and then taking 1000 keeps the new
        // entry and drops the oldest.
        movements.add(0, movement)

        // Newest first, keeping at most 1000 entries
        saveMovements(context, movements.take(1000))
    }

    fun loadMovements(context: Context): List<StockMovement> {
        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        // When nothing has been saved yet, the result is an empty list.
        val json = prefs.getString(KEY_MOVEMENTS, null) ?: return emptyList()

        // One bad element empties the whole result, and a later addMovement then overwrites the
        // stored data with just the new entry.
        return try {
            val array = JSONArray(json)
            val result = mutableListOf<StockMovement>()

            for (index in 0 until array.length()) {
                // The opt getters default missing fields to 0 or empty text, so only malformed
                // JSON or a non-object element reaches the catch.
                val item = array.getJSONObject(index)

                result.add(
                    StockMovement(
                        id = item.optLong("id"),
                        productId = item.optInt("productId"),
                        productName = item.optString("productName"),
                        type = item.optString("type"),
                        quantity = item.optInt("quantity"),
                        previousStock = item.optInt("previousStock"),
                        newStock = item.optInt("newStock"),
                        note = item.optString("note"),
                        dateTime = item.optLong("dateTime")
                    )
                )
            }

            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveMovements(context: Context, movements: List<StockMovement>) {
        val array = JSONArray()

        // These keys must match the ones read in loadMovements, or those fields come back as
        // defaults.
        movements.forEach { movement ->
            array.put(
                JSONObject().apply {
                    put("id", movement.id)
                    put("productId", movement.productId)
                    put("productName", movement.productName)
                    put("type", movement.type)
                    put("quantity", movement.quantity)
                    put("previousStock", movement.previousStock)
                    put("newStock", movement.newStock)
                    put("note", movement.note)
                    put("dateTime", movement.dateTime)
                }
            )
        }

        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        ).edit()
            .putString(KEY_MOVEMENTS, array.toString())
            .apply()
    }
}

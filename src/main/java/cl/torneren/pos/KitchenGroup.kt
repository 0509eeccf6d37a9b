/*
 * Describes a kitchen printing group: the product categories routed to it and its printer
 * settings. json and from convert it to and from the JSON stored inside each queued kitchen job.
 */
package cl.torneren.pos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class KitchenGroup(
    val id: String,
    val name: String,
    val categories: Set<String>,
    val settings: TornerenPrinterSettings,
) {
    /**
     * Flattens the printer settings into top-level keys next to id, name and categories; from
     * reads back exactly these keys.
     */
    @Throws(JSONException::class)
    fun json() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("categories", JSONArray(categories.toList()))
        .put("connection", settings.connection.name)
        .put("width", settings.paperWidth.name)
        .put("printerId", settings.selectedPrinterId)
        .put("printerName", settings.selectedPrinterName)
        .put("host", settings.networkHost)
        .put("port", settings.networkPort)

    companion object {
        // Every key is read with a required getter, so a missing key throws JSONException, and an
        // unknown connection or width name makes valueOf throw IllegalArgumentException.
        @Throws(JSONException::class)
        fun from(json: JSONObject) = KitchenGroup(
            id = json.getString("id"),
            name = json.getString("name"),
            categories = json.getJSONArray("categories").let { a -> List(a.length()) { a.getString(it) }.toSet() },
            settings = TornerenPrinterSettings(
                connection = TornerenPrinterConnection.valueOf(json.getString("connection")),
                paperWidth = TornerenPaperWidth.valueOf(json.getString("width")),
                selectedPrinterId = json.getString("printerId"),
                selectedPrinterName = json.getString("printerName"),
                networkHost = json.getString("host"),
                networkPort = json.getInt("port"),
            ),
        )
    }
}

/*
 * Keeps the editable product catalog and the category list as JSON arrays in a private
 * SharedPreferences file. Each loader rebuilds its list from the saved JSON. When nothing is saved
 * or the text cannot be parsed, it returns the given defaults and stores them. Each saver
 * serializes the whole list and replaces the previous value, so callers must pass the full catalog
 * every time.
 */
package cl.torneren.pos

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persistencia local del catálogo editable. Entre reinicios conserva los
 *  productos nuevos, archivados o renombrados y los nuevos rubros. */
object CatalogStorage {
    private const val PREFS_NAME = "torneren_catalog"
    private const val KEY_PRODUCTS = "products"
    private const val KEY_CATEGORIES = "categories"

    /**
     * id, name, price and category are read with getX, which throws when a field is absent, so one
     * malformed entry makes the whole list fall back to defaults. The other fields use opt
     * defaults, so entries saved without them still load.
     */
    fun loadProducts(context: Context, defaults: List<PosProduct>): List<PosProduct> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_PRODUCTS, null)
        if (saved.isNullOrBlank()) {
            // Storing the defaults here means later loads read them from preferences.
            saveProducts(context, defaults)
            return defaults
        }
        return try {
            val arr = JSONArray(saved)
            List(arr.length()) { index ->
                val obj = arr.getJSONObject(index)
                PosProduct(
                    id = obj.getInt("id"),
                    name = obj.getString("name"),
                    price = obj.getInt("price"),
                    category = obj.getString("category"),
                    active = obj.optBoolean("active", true),
                    sku = obj.optString("sku", ""),
                    barcode = obj.optString("barcode", ""),
                    cost = obj.optInt("cost", 0),
                    stock = obj.optInt("stock", 0),
                    minStock = obj.optInt("minStock", 0),
                    trackStock = obj.optBoolean("trackStock", false),
                    unit = obj.optString("unit", "UNIDAD"),
                    cloudId = obj.optString("cloudId", ""),
                )
            }
        } catch (_: Exception) {
            // Overwrites the unreadable stored text with defaults, which discards it.
            saveProducts(context, defaults)
            defaults
        }
    }

    /**
     * The keys must match the ones loadProducts reads. apply() updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    fun saveProducts(context: Context, products: List<PosProduct>) {
        val arr = JSONArray()
        products.forEach { product ->
            arr.put(JSONObject().apply {
                put("id", product.id)
                put("name", product.name)
                put("price", product.price)
                put("category", product.category)
                put("active", product.active)
                put("sku", product.sku)
                put("barcode", product.barcode)
                put("cost", product.cost)
                put("stock", product.stock)
                put("minStock", product.minStock)
                put("trackStock", product.trackStock)
                put("unit", product.unit)
                put("cloudId", product.cloudId)
            })
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRODUCTS, arr.toString())
            .apply()
    }

    fun loadCategories(context: Context, defaults: List<String>): List<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_CATEGORIES, null)
        if (saved.isNullOrBlank()) {
            saveCategories(context, defaults)
            return defaults
        }
        return try {
            val arr = JSONArray(saved)
            List(arr.length()) { arr.getString(it) }
        } catch (_: Exception) {
            saveCategories(context, defaults)
            defaults
        }
    }

    /**
     * The list order is kept, so loadCategories returns categories in the same order.
     */
    fun saveCategories(context: Context, categories: List<String>) {
        val arr = JSONArray()
        categories.forEach { arr.put(it) }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CATEGORIES, arr.toString())
            .apply()
    }
}

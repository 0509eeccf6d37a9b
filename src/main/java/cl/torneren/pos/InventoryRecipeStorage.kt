/*
 * Keeps a local copy of inventory supplies and consumption rules as JSON strings in Android shared
 * preferences, takes supply stock down when a sale is applied and puts it back when that sale is
 * reversed. saveCloudSnapshot writes the supplies, rules and version together. applySaleLocally
 * works out deductions from the rules, rewrites the supplies, records the sale in an applied-sales
 * map and queues a SALE event. reverseSaleLocally reads that record back, adds the stock again and
 * queues a CANCEL event. A loader that meets malformed JSON returns an empty list or object
 * instead of throwing.
 */
package cl.torneren.pos

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

object InventoryRecipeStorage {
  private const val PREFS = "torneren_inventory_recipes"
  /**
   * Only saveCloudSnapshot writes this key, so local deductions and reversals leave the version
   * unchanged.
   */
  private const val KEY_VERSION = "version"
  private const val KEY_SUPPLIES = "supplies"
  private const val KEY_RULES = "rules"
  private const val KEY_APPLIED = "applied_sales"
  private const val KEY_PENDING = "pending_events"

  /**
   * Returns 0 until a snapshot has been saved.
   */
  fun version(context: Context): Long = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_VERSION, 0L)
  fun saveCloudSnapshot(context: Context, version: Long, supplies: List<InventorySupplyItem>, rules: List<InventoryConsumptionRule>) {
    val suppliesJson = JSONArray()
    supplies.forEach { item -> suppliesJson.put(JSONObject().put("id", item.id).put("name", item.name).put("category", item.category).put("unit", item.unit).put("stock", item.stock).put("minStock", item.minStock).put("active", item.active)) }
    val rulesJson = JSONArray()
    rules.forEach { rule -> rulesJson.put(JSONObject().put("id", rule.id).put("scopeType", rule.scopeType).put("productId", rule.productId).put("category", rule.category).put("categoryMatch", rule.categoryMatch).put("inventoryItemId", rule.inventoryItemId).put("triggerQuantity", rule.triggerQuantity).put("consumeQuantity", rule.consumeQuantity).put("active", rule.active)) }
    // Version, supplies and rules go into one editor, so they are stored together rather than in
    // separate writes.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putLong(KEY_VERSION, version)
      .putString(KEY_SUPPLIES, suppliesJson.toString())
      .putString(KEY_RULES, rulesJson.toString())
      .apply()
  }
  fun loadSupplies(context: Context): List<InventorySupplyItem> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SUPPLIES, null).orEmpty()
    if (raw.isBlank()) return emptyList()
    // Missing fields default to unit "UNIDAD", stock and minStock 0.0 and active true; one bad
    // entry throws inside runCatching and discards the whole list.
    return runCatching { JSONArray(raw).let { arr -> (0 until arr.length()).map { i -> arr.getJSONObject(i).let { InventorySupplyItem(it.optString("id"), it.optString("name"), it.optString("category"), it.optString("unit", "UNIDAD"), it.optDouble("stock", 0.0), it.optDouble("minStock", 0.0), it.optBoolean("active", true)) } } } }.getOrDefault(emptyList())
  }
  fun loadRules(context: Context): List<InventoryConsumptionRule> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RULES, null).orEmpty()
    if (raw.isBlank()) return emptyList()
    // scopeType and category values are uppercased for the comparisons in applySaleLocally;
    // productId, category and categoryMatch become null when they are JSON null, blank or the text
    // "null"; both quantities default to 1.0.
    return runCatching { JSONArray(raw).let { arr -> (0 until arr.length()).map { i -> arr.getJSONObject(i).let { InventoryConsumptionRule(it.optString("id"), it.optString("scopeType").uppercase(), if (it.isNull("productId")) null else it.optString("productId").takeIf { v -> v.isNotBlank() && v != "null" }, if (it.isNull("category")) null else it.optString("category").takeIf { v -> v.isNotBlank() && v != "null" }?.uppercase(), if (it.isNull("categoryMatch")) null else it.optString("categoryMatch").takeIf { v -> v.isNotBlank() && v != "null" }?.uppercase(), it.optString("inventoryItemId"), it.optDouble("triggerQuantity", 1.0), it.optDouble("consumeQuantity", 1.0), it.optBoolean("active", true)) } } } }.getOrDefault(emptyList())
  }
  // A sale already recorded in the applied map is never deducted twice.
  fun applySaleLocally(context: Context, localSaleId: Long, eventKey: String, orderNumber: Int, actor: String, lines: List<InventorySaleLine>): List<InventoryDeduction> {
    val applied = appliedJson(context)
    if (applied.has(localSaleId.toString())) return emptyList()
    // Dropping rules with a non-positive trigger or consume quantity also keeps the division below
    // from dividing by zero.
    val rules = loadRules(context).filter { it.active && it.triggerQuantity > 0 && it.consumeQuantity > 0 }
    if (rules.isEmpty()) return emptyList()
    val required = mutableMapOf<String, Double>()
    // PRODUCT matches lines by exact productId, CATEGORY_FAMILY matches when the trimmed,
    // uppercased line category contains categoryMatch, and any other scope needs an exact trimmed,
    // uppercased category match; a blank productId or categoryMatch matches no line.
    rules.forEach { rule ->
      val soldQty = when (rule.scopeType) {
        "PRODUCT" -> lines.filter { !rule.productId.isNullOrBlank() && it.productId == rule.productId }.sumOf { it.quantity.toDouble() }
        "CATEGORY_FAMILY" -> lines.filter { line -> val m = (rule.categoryMatch ?: "").trim().uppercase(); m.isNotBlank() && line.category.trim().uppercase().contains(m) }.sumOf { it.quantity.toDouble() }
        else -> lines.filter { it.category.trim().uppercase() == (rule.category ?: "").trim().uppercase() }.sumOf { it.quantity.toDouble() }
      }
      // Only complete triggers count: with trigger 3, consume 0.5 and 7 sold, floor(7 / 3) = 2 and
      // 2 * 0.5 = 1.0; rules that point at the same supply add into one total.
      val deduction = floor(soldQty / rule.triggerQuantity) * rule.consumeQuantity
      if (deduction > 0) required[rule.inventoryItemId] = (required[rule.inventoryItemId] ?: 0.0) + deduction
    }
    // Totals are rounded to three decimals, and any that reach zero are dropped.
    val deductions = required.map { InventoryDeduction(it.key, round3(it.value)) }.filter { it.quantity > 0 }
    if (deductions.isEmpty()) return emptyList()
    val deductionMap = deductions.associateBy { it.inventoryItemId }
    // Only supplies whose id has a deduction change, and the subtraction is not clamped at zero;
    // deductions for ids not found in the stored supplies are still recorded and queued.
    val next = loadSupplies(context).map { item ->
      val value = deductionMap[item.id]?.quantity ?: 0.0
      if (value <= 0) item else item.copy(stock = round3(item.stock - value))
    }
    saveSuppliesOnly(context, next)
    // The applied entry keeps the deductions actually made, so a reversal restores these exact
    // amounts even if the rules change later.
    applied.put(localSaleId.toString(), JSONObject().put("eventKey", eventKey).put("reversed", false).put("deductions", JSONArray().also { arr -> deductions.forEach { arr.put(JSONObject().put("inventoryItemId", it.inventoryItemId).put("quantity", it.quantity)) } }))
    saveApplied(context, applied)
    // enqueue replaces any queued event that has the same key.
    enqueue(context, PendingInventoryEvent(eventKey, "SALE", null, orderNumber, actor, lines, deductions))
    return deductions
  }
  /**
   * Returns false and changes nothing when the sale was never applied, is already reversed or has
   * a blank stored eventKey; otherwise it restores stock and returns true.
   */
  fun reverseSaleLocally(context: Context, localSaleId: Long, cancelEventKey: String, orderNumber: Int, actor: String): Boolean {
    val applied = appliedJson(context)
    val existing = applied.optJSONObject(localSaleId.toString()) ?: return false
    if (existing.optBoolean("reversed", false)) return false
    val originalKey = existing.optString("eventKey").trim()
    if (originalKey.isBlank()) return false
    val deductions = mutableListOf<InventoryDeduction>()
    (existing.optJSONArray("deductions") ?: JSONArray()).let { arr -> (0 until arr.length()).forEach { i ->
      val obj = arr.getJSONObject(i)
      val itemId = obj.optString("inventoryItemId")
      val qty = obj.optDouble("quantity", 0.0)
      // Entries with a blank id or a non-positive quantity are skipped.
      if (itemId.isNotBlank() && qty > 0) deductions.add(InventoryDeduction(itemId, qty))
    } }
    val deductionMap = deductions.associateBy { it.inventoryItemId }
    val next = loadSupplies(context).map { item -> val value = deductionMap[item.id]?.quantity ?: 0.0; if (value <= 0) item else item.copy(stock = round3(item.stock + value)) }
    saveSuppliesOnly(context, next)
    // existing is changed in place and stored again, so a second call stops at the reversed check.
    applied.put(localSaleId.toString(), existing.put("reversed", true))
    saveApplied(context, applied)
    // The CANCEL event carries no items or deductions and points at the sale only through the
    // original event key.
    enqueue(context, PendingInventoryEvent(cancelEventKey, "CANCEL", originalKey, orderNumber, actor, emptyList(), emptyList()))
    return true
  }
  fun pendingEvents(context: Context): List<PendingInventoryEvent> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PENDING, null).orEmpty()
    if (raw.isBlank()) return emptyList()
    return runCatching {
      JSONArray(raw).let { arr -> (0 until arr.length()).map { i ->
        val obj = arr.getJSONObject(i)
        PendingInventoryEvent(
          eventKey = obj.optString("eventKey"),
          eventType = obj.optString("eventType"),
          originalEventKey = if (obj.isNull("originalEventKey")) null else obj.optString("originalEventKey").takeIf { it.isNotBlank() && it != "null" },
          orderNumber = obj.optInt("orderNumber", 0),
          actor = obj.optString("actor", "POS"),
          items = obj.optJSONArray("items")?.let { ia -> (0 until ia.length()).map { j -> ia.getJSONObject(j).let { InventorySaleLine(if (it.isNull("productId")) null else it.optString("productId").takeIf { p -> p.isNotBlank() && p != "null" }, it.optString("name"), it.optString("category"), it.optInt("quantity", 0)) } } } ?: emptyList(),
          deductions = obj.optJSONArray("deductions")?.let { da -> (0 until da.length()).mapNotNull { j -> da.getJSONObject(j).let { entry -> val id = entry.optString("inventoryItemId"); val qty = entry.optDouble("quantity", 0.0); if (id.isNotBlank() && qty > 0) InventoryDeduction(id, qty) else null } } } ?: emptyList()
        )
      } }
    }.getOrDefault(emptyList())
  }
  /**
   * Drops every queued event with this key and rewrites the queue even when nothing matched.
   */
  fun removePending(context: Context, eventKey: String) {
    val next = pendingEvents(context).filterNot { it.eventKey == eventKey }
    savePending(context, next)
  }
  private fun enqueue(context: Context, event: PendingInventoryEvent) {
    val next = pendingEvents(context).filterNot { it.eventKey == event.eventKey }.toMutableList()
    next.add(event)
    // Only the newest 500 events are kept, so adding a 501st drops the oldest; a re-queued key
    // moves to the end.
    savePending(context, next.takeLast(500))
  }
  private fun savePending(context: Context, events: List<PendingInventoryEvent>) {
    val arr = JSONArray()
    events.forEach { e ->
      arr.put(
        JSONObject()
          .put("eventKey", e.eventKey)
          .put("eventType", e.eventType)
          .put("originalEventKey", e.originalEventKey)
          .put("orderNumber", e.orderNumber)
          .put("actor", e.actor)
          .put("items", JSONArray().also { itemsArr -> e.items.forEach { itemsArr.put(JSONObject().put("productId", it.productId).put("name", it.name).put("category", it.category).put("quantity", it.quantity)) } })
          .put("deductions", JSONArray().also { ddArr -> e.deductions.forEach { ddArr.put(JSONObject().put("inventoryItemId", it.inventoryItemId).put("quantity", it.quantity)) } })
      )
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PENDING, arr.toString()).apply()
  }
  /**
   * Rewrites only the supplies and leaves the version and rules from the last snapshot.
   */
  private fun saveSuppliesOnly(context: Context, supplies: List<InventorySupplyItem>) {
    val arr = JSONArray()
    supplies.forEach { item -> arr.put(JSONObject().put("id", item.id).put("name", item.name).put("category", item.category).put("unit", item.unit).put("stock", item.stock).put("minStock", item.minStock).put("active", item.active)) }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SUPPLIES, arr.toString()).apply()
  }
  private fun appliedJson(context: Context): JSONObject {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_APPLIED, null).orEmpty()
    // A blank or unparseable stored map comes back as an empty object.
    return runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }.getOrDefault(JSONObject())
  }
  private fun saveApplied(context: Context, value: JSONObject) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_APPLIED, value.toString()).apply()
  }
  /**
   * For example, 1.23456 becomes 1234.56 after scaling, rounds to 1235 and comes back as 1.235.
   */
  private fun round3(v: Double): Double = kotlin.math.round(v * 1000.0) / 1000.0
}

/*
 * Keeps tickets, cash movements, clock records and kitchen groups as JSON array strings in one
 * private SharedPreferences file, each under its own business and table key. Each public method
 * except cashNet is synchronized on the object. Each change loads the whole array, edits it in
 * memory and writes it back with a blocking commit. Methods gated by a module check call
 * ProfessionalAccess.requireEnabled before anything else. Bad input fails a require check before
 * any write.
 */
package cl.torneren.pos

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ProfessionalOperations {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("torneren_professional_data", Context.MODE_PRIVATE)
    /**
     * Business "shop" with table "cash" gives "shop::cash", which keeps each business's tables
     * apart.
     */
    private fun key(business: String, table: String): String = "$business::$table"
    /**
     * A missing key falls back to "[]", so a new business reads as an empty list.
     */
    private fun load(context: Context, business: String, table: String): JSONArray =
        JSONArray(prefs(context).getString(key(business, table), "[]"))
    private fun write(context: Context, business: String, table: String, array: JSONArray) {
        // Escritura síncrona: si falla, se informa en vez de continuar en silencio.
        val saved = prefs(context).edit().putString(key(business, table), array.toString()).commit()
        if (!saved) throw IllegalStateException("No se pudieron guardar los datos. Intenta nuevamente.")
    }
    /**
     * Users without a cloudId are keyed by local id, e.g. id 7 becomes "local:7"; records are
     * matched on this key, not on the display name.
     */
    private fun userKey(user: TornerenSessionUser): String = user.cloudId ?: "local:${user.id}"

    @Synchronized
    fun tickets(context: Context, business: String): List<OpenTicket> {
        val array = load(context, business, "tickets")
        return (0 until array.length()).map { OpenTicket.from(array.getJSONObject(it)) }
    }

    @Synchronized
    fun saveTicket(context: Context, business: String, id: String?, customer: String, user: TornerenSessionUser, lines: List<ProfessionalLine>): OpenTicket {
        ProfessionalAccess.requireEnabled(context, TornerenModule.OPEN_TICKETS)
        // A zero quantity is rejected, but a price of 0 is allowed.
        require(lines.isNotEmpty() && lines.all { it.quantity > 0 && it.price >= 0 }) { "Pedido vacío o inválido" }
        val list = tickets(context, business).toMutableList()
        val current = id?.let { wanted -> list.firstOrNull { it.id == wanted } }
        // A given id that is no longer stored fails here instead of silently creating a new
        // ticket; a null id always creates one.
        require(id == null || current != null) { "El ticket ya no está disponible" }
        val counterKey = key(business, "ticket_counter")
        // A stored counter of 41 gives 42 and reference "T0042"; past 9999 padding adds nothing,
        // giving "T10000".
        val number = prefs(context).getLong(counterKey, 0L) + 1
        // An edit keeps the existing id, reference and owner but replaces customer, time and
        // lines; customer is trimmed and cut to 80 characters.
        val ticket = OpenTicket(current?.id ?: UUID.randomUUID().toString(), current?.reference ?: ("T" + number.toString().padStart(4, '0')), customer.trim().take(80), current?.owner ?: user.name, System.currentTimeMillis(), lines)
        // Removing before adding means an edited ticket moves to the end of the list.
        list.removeAll { it.id == ticket.id }; list.add(ticket)
        // Tickets and counter go through one editor and one commit, so they are stored together.
        val editor = prefs(context).edit().putString(key(business, "tickets"), JSONArray().apply { list.forEach { put(it.json()) } }.toString())
        // El contador solo avanza al crear un ticket nuevo.
        if (current == null) editor.putLong(counterKey, number)
        if (!editor.commit()) throw IllegalStateException("No se pudo guardar el ticket")
        return ticket
    }

    @Synchronized
    fun removeTicket(context: Context, business: String, id: String) {
        // An unknown id leaves the list unchanged, but the array is still rewritten.
        write(context, business, "tickets", JSONArray().apply { tickets(context, business).filter { it.id != id }.forEach { put(it.json()) } })
    }

    @Synchronized
    fun addCashMovement(context: Context, business: String, sessionId: Long, user: TornerenSessionUser, amount: Int, incoming: Boolean, reason: String) {
        ProfessionalAccess.requireEnabled(context, TornerenModule.CASH_MOVEMENTS)
        require(sessionId > 0L && amount in 1..100_000_000 && reason.trim().isNotEmpty()) { "Indica monto y motivo" }
        val array = load(context, business, "cash")
        // Outgoing amounts are stored negative: 500 outgoing becomes -500, which lets cashNet
        // simply add them up.
        array.put(JSONObject().put("id", UUID.randomUUID().toString()).put("session", sessionId)
            .put("user", user.name).put("userId", userKey(user)).put("amount", if (incoming) amount else -amount)
            .put("reason", reason.trim().take(200)).put("time", System.currentTimeMillis()))
        write(context, business, "cash", array)
    }

    @Synchronized
    fun cashMovements(context: Context, business: String, sessionId: Long? = null): List<JSONObject> {
        val array = load(context, business, "cash")
        // A null sessionId returns movements from every session.
        return (0 until array.length()).map { array.getJSONObject(it) }.filter { sessionId == null || it.getLong("session") == sessionId }
    }

    /**
     * Movements of +1000 and -300 give 700; summing as Long avoids Int overflow across many
     * entries.
     */
    fun cashNet(context: Context, business: String, sessionId: Long): Long =
        cashMovements(context, business, sessionId).sumOf { it.getInt("amount").toLong() }

    @Synchronized
    fun clock(context: Context, business: String, user: TornerenSessionUser, entering: Boolean) {
        ProfessionalAccess.requireEnabled(context, TornerenModule.TIME_CLOCK)
        val array = load(context, business, "clock")
        val records = (0 until array.length()).map { array.getJSONObject(it) }
        // An open record is this user's entry with a null "out"; entering refuses a second one, so
        // each user has at most one.
        val open = records.firstOrNull { it.getString("userId") == userKey(user) && it.isNull("out") }
        if (entering) {
            require(open == null) { "Ya tienes una entrada abierta" }
            array.put(JSONObject().put("id", UUID.randomUUID().toString()).put("userId", userKey(user))
                .put("user", user.name).put("in", System.currentTimeMillis()).put("out", JSONObject.NULL))
        } else {
            requireNotNull(open) { "No tienes una entrada abierta" }
            // A clock-out earlier than the clock-in, as after the device clock moves back, is
            // rejected.
            val now = System.currentTimeMillis(); require(now >= open.getLong("in")) { "Revisa la fecha y hora del dispositivo" }
            // open is the same object held in array, so this put edits the array that is written
            // below.
            open.put("out", now)
        }
        write(context, business, "clock", array)
    }

    @Synchronized fun clockRecords(context: Context, business: String): List<JSONObject> {
        // Records are appended as they occur, so reversing lists the newest first.
        val array = load(context, business, "clock"); return (0 until array.length()).map { array.getJSONObject(it) }.reversed()
    }

    @Synchronized
    fun groups(context: Context, business: String): List<KitchenGroup> {
        val array = load(context, business, "groups")
        return (0 until array.length()).map { KitchenGroup.from(array.getJSONObject(it)) }
    }

    @Synchronized
    fun saveGroup(context: Context, business: String, group: KitchenGroup) {
        ProfessionalAccess.requireEnabled(context, TornerenModule.KITCHEN_PRINTERS)
        require(group.name.isNotBlank() && group.categories.isNotEmpty()) { "Indica nombre y categorías" }
        require(group.settings.connection != TornerenPrinterConnection.AUTO && group.settings.selectedPrinterId.isNotBlank()) { "Selecciona una impresora concreta" }
        // A group with the same id is replaced and the new one goes to the end.
        val list = groups(context, business).filter { it.id != group.id } + group
        write(context, business, "groups", JSONArray().apply { list.forEach { put(it.json()) } })
    }

    @Synchronized
    fun deleteGroup(context: Context, business: String, id: String) {
        ProfessionalAccess.requireEnabled(context, TornerenModule.KITCHEN_PRINTERS)
        write(context, business, "groups", JSONArray().apply { groups(context, business).filter { it.id != id }.forEach { put(it.json()) } })
    }
}

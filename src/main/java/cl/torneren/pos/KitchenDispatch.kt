/*
 * Splits a sale's lines into one kitchen print job per matching group, stores the jobs as a JSON
 * array per business in private shared preferences, and prints them on a background thread. Each
 * job moves from PENDIENTE to ENVIANDO and ends as ENVIADO or ERROR, and each change is written
 * back through updateState. The synchronized methods share this object's lock, so each
 * read-modify-write of the stored array runs as one unit.
 */
package cl.torneren.pos

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors

internal object KitchenDispatch {
    /**
     * With a single worker thread, scheduled process runs never overlap and run in the order they
     * were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @Synchronized
    @Throws(JSONException::class)
    fun enqueue(context: Context, business: String, number: Int, lines: List<ProfessionalLine>) {
        // When the kitchen printer module is off, nothing is stored or sent.
        if (!ProfessionalAccess.enabled(context, TornerenModule.KITCHEN_PRINTERS)) return
        val groups = ProfessionalOperations.groups(context, business)
        val prefs = context.getSharedPreferences("torneren_kitchen_jobs", Context.MODE_PRIVATE)
        val jobs = JSONArray(prefs.getString(business, "[]"))
        // A line whose category belongs to several groups is copied into each group's job, and a
        // group with no matching lines gets no job.
        groups.forEach { group ->
            val groupLines = lines.filter { it.category in group.categories }
            if (groupLines.isNotEmpty()) {
                jobs.put(JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("number", number)
                    .put("group", group.json())
                    .put("state", "PENDIENTE")
                    .put("message", "Pendiente de envío")
                    .put("time", System.currentTimeMillis())
                    .put("lines", JSONArray().apply { groupLines.forEach { put(it.json()) } }))
            }
        }
        // commit writes synchronously; if it fails, check throws IllegalStateException and no
        // processing is scheduled.
        check(prefs.edit().putString(business, jobs.toString()).commit()) { "No se pudo guardar la cola de cocina" }
        executor.execute { process(context.applicationContext, business, null) }
    }

    @Synchronized
    fun jobs(context: Context, business: String): List<JSONObject> {
        val array = JSONArray(context.getSharedPreferences("torneren_kitchen_jobs", Context.MODE_PRIVATE).getString(business, "[]"))
        // Returns newest first, because jobs are stored in the order they were appended.
        return List(array.length()) { array.getJSONObject(it) }.reversed()
    }

    fun retry(context: Context, business: String, id: String) {
        ProfessionalAccess.requireEnabled(context, TornerenModule.KITCHEN_PRINTERS)
        executor.execute { process(context.applicationContext, business, id) }
    }

    @Synchronized
    private fun updateState(context: Context, business: String, id: String, state: String, message: String) {
        val prefs = context.getSharedPreferences("torneren_kitchen_jobs", Context.MODE_PRIVATE)
        val jobs = JSONArray(prefs.getString(business, "[]"))
        // Every entry with the id is updated; an unknown id changes nothing, but the array is
        // still written back.
        for (i in 0 until jobs.length()) if (jobs.getJSONObject(i).getString("id") == id) {
            jobs.getJSONObject(i).put("state", state).put("message", message)
        }
        check(prefs.edit().putString(business, jobs.toString()).commit()) { "No se pudo guardar el estado de cocina" }
    }

    private fun process(context: Context, business: String, retryId: String?) {
        if (!ProfessionalAccess.enabled(context, TornerenModule.KITCHEN_PRINTERS)) return
        // Reversing again restores oldest-first order. With retryId set, only that job is taken,
        // and only if it is not ENVIADO; otherwise every PENDIENTE job is taken.
        jobs(context, business).reversed().filter {
            if (retryId != null) it.getString("id") == retryId && it.getString("state") != "ENVIADO"
            else it.getString("state") == "PENDIENTE"
        }.forEach { job ->
            if (!ProfessionalAccess.enabled(context, TornerenModule.KITCHEN_PRINTERS)) return
            val id = job.getString("id")
            // Marking the job ENVIANDO first keeps a later pass without retryId from picking it up
            // again.
            updateState(context, business, id, "ENVIANDO", "Envío en curso")
            try {
                val group = KitchenGroup.from(job.getJSONObject("group"))
                val groupLines = job.getJSONArray("lines").let { a -> List(a.length()) { ProfessionalLine.from(a.getJSONObject(it)) } }
                // Up to three attempts while the printer connection cannot be established
                for (attempt in 0 until 3) {
                    try {
                        TornerenPrinterManager.printKitchenGroup(context, business, job.getInt("number"), group.name,
                            groupLines.map { TornerenPrintSaleItem(it.name, it.quantity, it.price) }, group.settings)
                        updateState(context, business, id, "ENVIADO", "Envío completado (intento ${attempt + 1})")
                        break
                    } catch (connectionError: PrinterConnectionNotEstablishedException) {
                        // The third connection failure is rethrown to the outer catch, which marks
                        // the job ERROR.
                        if (attempt == 2) throw connectionError
                        updateState(context, business, id, "ENVIANDO", "Reconectando impresora · intento ${attempt + 2}/3")
                        // Waits 500 ms after the first failure and 1000 ms after the second.
                        Thread.sleep(500L * (attempt + 1))
                    }
                }
            } catch (error: Exception) {
                // Any other exception, including malformed stored JSON, ends the job as ERROR at
                // once with no further attempts.
                updateState(context, business, id, "ERROR", "Revisar papel/conexión antes de reintentar: ${error.message ?: "Error de impresión"}")
            }
        }
    }
}

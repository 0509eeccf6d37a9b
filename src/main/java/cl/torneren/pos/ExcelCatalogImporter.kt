/*
 * Reads a product catalog from an .xlsx workbook opened through a content Uri and turns each data
 * row of its first worksheet into a PosProduct. importFromUri unzips every entry into memory.
 * parseSharedStrings and parseSheetRows then read the workbook XML into rows keyed by column
 * letter, with shared-string cells already resolved to text. The first row supplies the headers,
 * matched to column letters through normalizeHeader, and each later row is validated and
 * converted. A failing check throws IllegalStateException with a Spanish message naming the row,
 * so the call either returns the whole catalog or throws and returns nothing.
 */
package cl.torneren.pos

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

object ExcelCatalogImporter {
    /**
     * categories holds each distinct uppercased category of the imported products, sorted in
     * natural string order.
     */
    data class ImportResult(
        val products: List<PosProduct>,
        val categories: List<String>
    )

    fun importFromUri(context: Context, uri: Uri): ImportResult {
        val zipEntries = mutableMapOf<String, ByteArray>()
        /**
         * A null stream from the resolver falls through to the error branch. Every non-directory
         * entry is read whole into memory, keyed by its path inside the archive.
         */
        context.contentResolver.openInputStream(uri)?.use { input ->
            ZipInputStream(input).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // readBytes stops at the end of the current entry, so each array holds exactly
                    // one archived file.
                    if (!entry.isDirectory) zipEntries[entry.name] = zip.readBytes()
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
        } ?: error("No se pudo abrir el archivo Excel")

        val sharedStrings = parseSharedStrings(zipEntries["xl/sharedStrings.xml"])
        /**
         * Only the worksheet stored at this path is read, whatever its tab is named.
         */
        val sheet = zipEntries["xl/worksheets/sheet1.xml"] ?: error("El archivo no contiene la hoja CARGA_PRODUCTOS")
        val rows = parseSheetRows(sheet, sharedStrings)
        if (rows.isEmpty()) error("La hoja CARGA_PRODUCTOS está vacía")
        // Normalized header name -> column letter; a repeated header keeps its last column
        val headers = rows.first().mapValues { normalizeHeader(it.value) }
        /**
         * Inverting gives header name to column letter, e.g. "Categoría" in column B yields
         * CATEGORIA -> B.
         */
        val columns = headers.entries.associate { it.value to it.key }
        val missing = listOf("CATEGORIA", "PRODUCTO", "PRECIO", "ACTIVO").filter { it !in columns }
        if (missing.isNotEmpty()) error("Faltan columnas obligatorias: ${missing.joinToString(", ")}")
        /**
         * Optional columns absent from the header row read as blank, which each parser below maps
         * to its default.
         */
        fun cellValue(row: Map<String, String>, name: String): String {
            val column = columns[name] ?: return ""
            return row[column].orEmpty().trim()
        }
        fun parseMoney(value: String): Int {
            if (value.isBlank()) return 0
            val clean = value.replace("$", "").replace(" ", "").trim()
                .let { if (Regex("""\d{1,3}(\.\d{3})+""").matches(it)) it.replace(".", "") else it }
            // Dots that group thousands are dropped first ("1.500" -> 1500). Decimals truncate
            // toward zero ("1500.7" -> 1500). Text that is not a number keeps only its digits
            // ("1,500" -> 1500). Otherwise the result is 0.
            return clean.toDoubleOrNull()?.toInt() ?: clean.filter { it.isDigit() }.toIntOrNull() ?: 0
        }
        /**
         * Matching is done on the uppercased text, so "si", "Sí" and "SI" all give true; a blank
         * cell takes the caller's fallback.
         */
        fun parseYesNo(value: String, fallback: Boolean, field: String, row: Int): Boolean {
            if (value.isBlank()) return fallback
            return when (value.trim().uppercase(Locale.ROOT)) {
                "SI", "SÍ", "TRUE", "1", "ACTIVA", "ACTIVO" -> true
                "NO", "FALSE", "0", "INACTIVA", "INACTIVO" -> false
                else -> error("Fila $row: $field debe ser SI o NO")
            }
        }
        /**
         * A blank cell defaults to UNIDAD; any other text must be one of the five listed units,
         * compared after uppercasing.
         */
        fun parseUnit(value: String, row: Int): String {
            if (value.isBlank()) return "UNIDAD"
            val unit = value.trim().uppercase(Locale.ROOT)
            check(unit in setOf("UNIDAD", "PACK", "KG", "LITRO", "SERVICIO")) {
                "Fila $row: UNIDAD debe ser UNIDAD, PACK, KG, LITRO o SERVICIO"
            }
            return unit
        }

        val products = mutableListOf<PosProduct>()
        val usedNames = linkedSetOf<String>()
        val usedSkus = linkedSetOf<String>()
        val usedBarcodes = linkedSetOf<String>()
        val usedIds = linkedSetOf<Int>()
        var nextId = 1
        rows.drop(1).forEachIndexed { index, row ->
            val sourceRow = index + 2
            val category = cellValue(row, "CATEGORIA")
            val name = cellValue(row, "PRODUCTO")
            val priceRaw = cellValue(row, "PRECIO")
            val activeRaw = cellValue(row, "ACTIVO")
            val idRaw = cellValue(row, "ID")
            val sku = cellValue(row, "SKU")
            val barcode = cellValue(row, "CODIGO_BARRAS")
            val costRaw = cellValue(row, "COSTO")
            val initialStockRaw = cellValue(row, "STOCK_INICIAL")
            val minimumStockRaw = cellValue(row, "STOCK_MINIMO")
            val stockControlRaw = cellValue(row, "CONTROL_STOCK")
            val unitRaw = cellValue(row, "UNIDAD")
            // A row with these six cells blank is skipped silently, even if cost or stock cells
            // hold values.
            if (listOf(category, name, priceRaw, idRaw, sku, barcode).all { it.isBlank() }) return@forEachIndexed
            check(category.isNotBlank()) { "Fila $sourceRow: falta CATEGORIA" }
            check(name.isNotBlank()) { "Fila $sourceRow: falta PRODUCTO" }
            val price = parseMoney(priceRaw)
            check(price > 0) { "Fila $sourceRow: PRECIO inválido" }
            // A blank cell gives 0. parseMoney can return a negative, e.g. "-3" -> -3, which fails
            // the check below.
            fun parsePositiveInteger(value: String, field: String): Int {
                if (value.isBlank()) return 0
                val parsed = parseMoney(value)
                check(parsed >= 0) { "Fila $sourceRow: $field no puede ser negativo" }
                return parsed
            }
            val cost = parsePositiveInteger(costRaw, "COSTO")
            val initialStock = parsePositiveInteger(initialStockRaw, "STOCK_INICIAL")
            val minimumStock = parsePositiveInteger(minimumStockRaw, "STOCK_MINIMO")
            val stockControlEnabled = parseYesNo(stockControlRaw, false, "CONTROL_STOCK", sourceRow)
            val active = parseYesNo(activeRaw, true, "ACTIVO", sourceRow)
            val unitOfMeasure = parseUnit(unitRaw, sourceRow)
            val key = name.uppercase(Locale.ROOT)
            // add returns false for a name already seen, and names are compared uppercased, so
            // "Pan" and "PAN" collide.
            check(usedNames.add(key)) { "Fila $sourceRow: producto duplicado '$name'" }
            val normalizedSku = sku.uppercase(Locale.ROOT)
            if (normalizedSku.isNotBlank()) {
                check(usedSkus.add(normalizedSku)) { "Fila $sourceRow: SKU duplicado '$sku'" }
            }
            // Each ".0" is removed, so a numeric cell text such as "7801234.0" becomes "7801234"
            // before the duplicate check and storage.
            val normalizedBarcode = barcode.replace(".0", "").trim()
            if (normalizedBarcode.isNotBlank()) {
                check(usedBarcodes.add(normalizedBarcode)) {
                    "Fila $sourceRow: código de barras duplicado '$normalizedBarcode'"
                }
            }
            // Missing, non-positive or repeated IDs get the lowest free ID instead
            val parsedId = idRaw.replace(".0", "").filter { it.isDigit() }.toIntOrNull()
            // Example: with IDs 1 and 2 taken and nextId at 1, the loop moves nextId to 3, this
            // row gets 3 and nextId becomes 4. nextId never moves back, so a gap below it is not
            // reused.
            val id = if (parsedId == null || parsedId <= 0 || usedIds.contains(parsedId)) {
                while (usedIds.contains(nextId)) nextId += 1
                nextId++
            } else parsedId
            usedIds.add(id)
            // Arguments are positional, so their order must match PosProduct's constructor.
            products.add(
                PosProduct(
                    id, name, price, category.uppercase(Locale.ROOT), active, normalizedSku,
                    normalizedBarcode, cost, initialStock, minimumStock, stockControlEnabled,
                    unitOfMeasure
                )
            )
        }
        /**
         * Reached only when every data row was blank or skipped; rows with errors have already
         * thrown.
         */
        check(products.isNotEmpty()) { "No se encontraron productos válidos para importar" }
        return ImportResult(products, products.map { it.category }.distinct().sorted())
    }

    /**
     * Example: " Código_Barras " trims and uppercases to "CÓDIGO_BARRAS", and the accent
     * replacement gives "CODIGO_BARRAS".
     */
    private fun normalizeHeader(value: String): String = value.trim().uppercase(Locale.ROOT).replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U")

    private fun newDocumentBuilderFactory(): DocumentBuilderFactory =
        DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness fills localName, which the element checks below compare with.
            isNamespaceAware = true
            // Workbook XML never declares a DOCTYPE; reject it where the parser supports that
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            isExpandEntityReferences = false
        }

    private fun parseSharedStrings(bytes: ByteArray?): List<String> {
        if (bytes == null) return emptyList()
        val dbf = newDocumentBuilderFactory()
        val doc = dbf.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
        // Each si element becomes one entry, and its position is the index that cells of type "s"
        // store.
        val nodes = doc.getElementsByTagNameNS("*", "si")
        return (0 until nodes.length).map { i ->
            val n = nodes.item(i)
            buildString { collectText(this, n) }
        }
    }

    private fun collectText(sb: StringBuilder, node: Node) {
        // Appends the text of every t element under the node in document order, so rich-text runs
        // of one string join into one value.
        if (node.localName == "t" || node.nodeName == "t") sb.append(node.textContent)
        val children = node.childNodes
        for (i in 0 until children.length) collectText(sb, children.item(i))
    }

    private fun parseSheetRows(bytes: ByteArray, sharedStrings: List<String>): List<Map<String, String>> {
        val dbf = newDocumentBuilderFactory()
        val doc = dbf.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
        val rowNodes = doc.getElementsByTagNameNS("*", "row")
        return (0 until rowNodes.length).map { ri ->
            val rowNode = rowNodes.item(ri)
            // One map per row element, from column letter to cell text. Columns with no c element
            // are absent, and cellValue reads them as blank.
            val out = mutableMapOf<String, String>()
            val cells = rowNode.childNodes
            for (ci in 0 until cells.length) {
                val cell = cells.item(ci)
                if (cell.localName != "c" && cell.nodeName != "c") continue
                val ref = cell.attributes?.getNamedItem("r")?.nodeValue.orEmpty()
                // A reference such as "AB12" gives column "AB"; a cell without one is skipped.
                val column = ref.takeWhile { it.isLetter() }
                if (column.isBlank()) continue
                val type = cell.attributes?.getNamedItem("t")?.nodeValue
                var value = ""
                val cellChildren = cell.childNodes
                for (i in 0 until cellChildren.length) {
                    val child = cellChildren.item(i)
                    if (child.localName == "v" || child.nodeName == "v") value = child.textContent.orEmpty()
                    // An inline string joins the text of all its t descendants, replacing any v
                    // read earlier in the same cell.
                    if (child.localName == "is" || child.nodeName == "is") {
                        val texts = (child as Element).getElementsByTagNameNS("*", "t")
                        value = buildString { for (j in 0 until texts.length) append(texts.item(j).textContent) }
                    }
                }
                // Example: t="s" with v "3" yields sharedStrings[3]. A non-numeric or out-of-range
                // index gives "", and any other type keeps the raw v text.
                val finalValue = if (type == "s") sharedStrings.getOrNull(value.toIntOrNull() ?: -1).orEmpty() else value
                out[column] = finalValue
            }
            out
        }
    }
}

/*
 * Reads a CSV file from a content URI and turns each data row into a PosProduct, returning the
 * products with their distinct categories in first-seen order. The bytes are decoded as UTF-8, or
 * as windows-1252 when that fails, and the delimiter is guessed by parsing the text with several
 * candidates. The header row is normalized so each logical field can be matched to a column
 * through alias sets. Per-store columns such as "Precio [Store]" are grouped, and the store that
 * best matches the business name overrides the generic price, active, stock and minimum stock
 * values row by row. Any invalid row aborts the whole import with an IllegalStateException whose
 * message names the row, so a partial catalog is never returned.
 */
package cl.torneren.pos

import android.content.Context
import android.net.Uri
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Locale
import kotlin.math.roundToInt

object CsvCatalogImporter {
    /**
     * The whole file is read into memory before parsing. The first non-blank record is the header,
     * and at least one more record must follow it.
     */
    fun importFromUri(
        context: Context,
        uri: Uri,
        businessName: String = ""
    ): ExcelCatalogImporter.ImportResult {
        // openInputStream gives null when the provider cannot open the URI, and use closes the
        // stream after the bytes are read.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: throw IllegalStateException("No se pudo abrir el archivo CSV")
        if (bytes.isEmpty()) throw IllegalStateException("El archivo CSV está vacío")
        // The byte order mark is stripped after decoding so the first header can still match its
        // alias, and trim drops leading and trailing blank lines.
        val content = decode(bytes).removePrefix("\uFEFF").trim()
        if (content.isBlank()) throw IllegalStateException("El archivo CSV está vacío")

        val delimiter = detectDelimiter(content)
        // Records whose cells are all blank are dropped before the size check, so a header
        // followed only by blank lines still fails.
        val records = parseCsv(content, delimiter)
            .filter { row -> row.any { it.isNotBlank() } }
        if (records.size < 2) throw IllegalStateException("El CSV debe contener encabezados y al menos un producto")

        // The raw header text is kept for the store column regex and for error messages, while the
        // normalized copy is used for alias lookup.
        val headerRow = records.first().map { it.trim().removePrefix("\uFEFF") }
        val headers = headerRow.map(::normalizeHeader)
        // Each field maps to the index of its first matching column, or to null, and two fields
        // may resolve to the same column.
        val fields = Field.entries.associateWith { field ->
            findColumn(headers, aliases.getValue(field))
        }
        val storeColumns = detectStoreColumns(headerRow)
        // This is null when there are no store columns or no store matches, and then only the
        // generic columns are read.
        val selectedStore = matchStore(storeColumns.values.toList(), businessName)

        val idIndex = fields[Field.ID]
        val categoryIndex = fields[Field.CATEGORY]
        // missingRequiredError returns Nothing, so the elvis expression yields a plain Int here.
        val productIndex = fields[Field.PRODUCT] ?: missingRequiredError("PRODUCTO / NOMBRE", headerRow)
        val genericPriceIndex = fields[Field.PRICE] ?: missingRequiredError("PRECIO / PRECIO POR DEFECTO", headerRow)
        val activeIndex = fields[Field.ACTIVE]
        val skuIndex = fields[Field.SKU]
        val barcodeIndex = fields[Field.BARCODE]
        val costIndex = fields[Field.COST]
        val genericStockIndex = fields[Field.STOCK]
        val genericMinStockIndex = fields[Field.MIN_STOCK]
        val trackStockIndex = fields[Field.TRACK_STOCK]
        val unitIndex = fields[Field.UNIT]

        val products = mutableListOf<PosProduct>()
        val categories = linkedSetOf<String>()
        val usedSkus = mutableSetOf<String>()
        val usedBarcodes = mutableSetOf<String>()
        val usedIds = mutableSetOf<Int>()
        var nextGeneratedId = 1
        // Because blank records were filtered out, rowNumber counts non-blank records with the
        // header as row 1.
        records.drop(1).forEachIndexed { index, rawRow ->
            val row = if (rawRow.size < headerRow.size) {
                rawRow + List(headerRow.size - rawRow.size) { "" }
            } else {
                rawRow
            }
            val rowNumber = index + 2
            val name = row.cell(productIndex)
            val category = row.cell(categoryIndex)
            // Store-specific columns take precedence over the generic ones when they have a value
            val genericPrice = row.cell(genericPriceIndex)
            val storePrice = row.cell(selectedStore?.priceIndex)
            val priceText = storePrice.ifBlank { genericPrice }
            val activeText = row.cell(activeIndex)
            val storeActiveText = row.cell(selectedStore?.activeIndex)
            val activeValue = storeActiveText.ifBlank { activeText }
            val genericStock = row.cell(genericStockIndex)
            val storeStock = row.cell(selectedStore?.stockIndex)
            val stockText = storeStock.ifBlank { genericStock }
            val genericMinStock = row.cell(genericMinStockIndex)
            val storeMinStock = row.cell(selectedStore?.minStockIndex)
            val minStockText = storeMinStock.ifBlank { genericMinStock }
            val idText = row.cell(idIndex)
            val sku = row.cell(skuIndex)
            val barcode = row.cell(barcodeIndex)
            val costText = row.cell(costIndex)
            val trackStockText = row.cell(trackStockIndex)
            val unitText = row.cell(unitIndex)
            // A row with none of these five values is skipped silently, so stock or cost on its
            // own does not make a product.
            val hasData = listOf(name, priceText, category, sku, barcode).any { it.isNotBlank() }
            if (!hasData) return@forEachIndexed
            if (name.isBlank()) throw IllegalStateException("Fila $rowNumber: falta el nombre del producto")
            val price = parseMoney(priceText)
            // The check runs after rounding, so "0,4" parses to 0.4, rounds to 0 and is rejected.
            if (price <= 0) throw IllegalStateException("Fila $rowNumber: precio inválido para '$name' ($priceText)")
            val normalizedCategory = (category.ifBlank { "SIN CATEGORIA" }).trim().uppercase(Locale.ROOT)
            val normalizedSku = sku.trim().uppercase(Locale.ROOT)
            val normalizedBarcode = normalizeBarcode(barcode)
            // Set.add returns false for a value already present, which detects duplicates after
            // normalization. SKUs are compared case-insensitively because they are uppercased
            // first.
            if (normalizedSku.isNotBlank() && !usedSkus.add(normalizedSku)) {
                throw IllegalStateException("Fila $rowNumber: REF/SKU duplicado '$normalizedSku'")
            }
            if (normalizedBarcode.isNotBlank() && !usedBarcodes.add(normalizedBarcode)) {
                throw IllegalStateException("Fila $rowNumber: código de barras duplicado '$normalizedBarcode'")
            }
            // Missing, invalid or repeated ids get the next free generated id
            val cleanIdText = idText.substringBefore(".").filter { it.isDigit() }
            // An explicit id is kept only if it is positive and unused. Otherwise, if ids 1 and 2
            // are taken, the loop stops at 3, the row gets 3 and the counter moves on to 4.
            val productId = cleanIdText.toIntOrNull()?.takeIf { it > 0 && it !in usedIds } ?: run {
                while (nextGeneratedId in usedIds) nextGeneratedId++
                nextGeneratedId++
            }
            usedIds.add(productId)
            val stock = parseNonNegativeNumber(stockText, "STOCK", rowNumber)
            // Without an explicit yes/no value, stock is tracked when the row has stock text or
            // the file has any stock column.
            val trackStock = parseOptionalBoolean(trackStockText)
                ?: (stockText.isNotBlank() || selectedStore?.stockIndex != null || genericStockIndex != null)
            // Blank or unrecognized values leave the product enabled.
            val enabled = parseOptionalBoolean(activeValue) ?: true
            val cost = parseNonNegativeNumber(costText, "COSTO", rowNumber)
            val minStock = parseNonNegativeNumber(minStockText, "STOCK MINIMO", rowNumber)
            products.add(
                PosProduct(
                    id = productId,
                    name = name.trim(),
                    price = price,
                    category = normalizedCategory,
                    active = enabled,
                    sku = normalizedSku,
                    barcode = normalizedBarcode,
                    cost = cost,
                    stock = stock,
                    minStock = minStock,
                    trackStock = trackStock,
                    unit = normalizeUnit(unitText)
                )
            )
            // The linked set removes repeated categories while keeping their first-seen order.
            categories.add(normalizedCategory)
        }
        if (products.isEmpty()) throw IllegalStateException("No se encontraron productos válidos para importar")
        return ExcelCatalogImporter.ImportResult(products, categories.toList())
    }

    /**
     * Each entry starts with only a name, and its indices are filled in as headers for that store
     * are found.
     */
    private data class StoreColumns(
        val name: String,
        var activeIndex: Int? = null,
        var priceIndex: Int? = null,
        var stockIndex: Int? = null,
        var minStockIndex: Int? = null
    )

    /**
     * A null or out-of-range index gives an empty string, so missing optional columns read as
     * blank.
     */
    private fun List<String>.cell(index: Int?): String = index?.let { getOrNull(it) }.orEmpty().trim()

    /**
     * For example, "Precio [Centro]" at index 5 creates or updates store "Centro" with priceIndex
     * 5. Matching ignores case, and a later header of the same type for the same store replaces
     * the earlier index.
     */
    private fun detectStoreColumns(headers: List<String>): LinkedHashMap<String, StoreColumns> {
        val result = linkedMapOf<String, StoreColumns>()
        headers.forEachIndexed { index, header ->
            val match = Regex("""^\s*(Disponibles para la venta|Precio|En inventario|Existencias bajas)\s*\[(.+)]\s*$""", RegexOption.IGNORE_CASE)
                .find(header) ?: return@forEachIndexed
            // The label is normalized, so "En inventario" becomes "EN_INVENTARIO" and matches a
            // branch of the when below.
            val type = normalizeHeader(match.groupValues[1])
            val storeName = match.groupValues[2].trim()
            val columns = result.getOrPut(storeName) { StoreColumns(storeName) }
            when (type) {
                "DISPONIBLES_PARA_LA_VENTA" -> columns.activeIndex = index
                "PRECIO" -> columns.priceIndex = index
                "EN_INVENTARIO" -> columns.stockIndex = index
                "EXISTENCIAS_BAJAS" -> columns.minStockIndex = index
            }
        }
        return result
    }

    /**
     * Three passes run in order: equal normalized names, then one name containing the other, then
     * the most shared tokens. maxByOrNull keeps the first store in header order on a tie.
     */
    private fun matchStore(stores: List<StoreColumns>, businessName: String): StoreColumns? {
        if (stores.isEmpty() || businessName.isBlank()) return null
        val selected = normalizeBusinessName(businessName)
        if (selected.isBlank()) return null
        stores.firstOrNull { normalizeBusinessName(it.name) == selected }?.let { return it }
        stores.firstOrNull {
            val normalized = normalizeBusinessName(it.name)
            normalized.contains(selected) || selected.contains(normalized)
        }?.let { return it }
        // Tokens shorter than three characters are ignored. "CENTRO_SUR" against
        // "PLAZA_SUR_ORIENTE" shares only "SUR", giving a score of 1.
        val selectedTokens = selected.split("_").filter { it.length >= 3 }.toSet()
        return stores.map { store ->
            val tokens = normalizeBusinessName(store.name).split("_").filter { it.length >= 3 }.toSet()
            store to selectedTokens.intersect(tokens).size
        }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    /**
     * Generic words are removed, so "Sucursal Centro" becomes "SUCURSAL_CENTRO", then "_CENTRO",
     * and finally "CENTRO", which lets it match a store named "Centro".
     */
    private fun normalizeBusinessName(value: String): String {
        val normalized = normalizeHeader(value)
        return normalized
            .replace(Regex("(^|_)(FOOD|TRUCK|FOODTRUCK|LOCAL|SUCURSAL|TIENDA)(_|$)"), "_")
            .replace(Regex("_+"), "_")
            .trim(*charArrayOf('_'))
    }

    private enum class Field {
        ID, CATEGORY, PRODUCT, PRICE, ACTIVE, SKU, BARCODE, COST, STOCK, MIN_STOCK, TRACK_STOCK, UNIT
    }

    /**
     * Aliases are normalized header names. findColumn also accepts aliases of four or more
     * characters that appear as underscore-bounded parts of a longer header.
     */
    private val aliases: Map<Field, Set<String>> = mapOf(
        Field.ID to setOf("", "PRODUCT_ID", "ITEM_ID", "ID_PRODUCTO", "ID_ARTICULO", "INTERNAL_ID", "CODIGO_INTERNO", "HANDLE"),
        Field.CATEGORY to setOf("CATEGORIA", "CATEGORY", "FAMILIA", "FAMILY", "GRUPO", "GROUP", "DEPARTAMENTO", "DEPARTMENT", "RUBRO", "TIPO", "ITEM_CATEGORY"),
        Field.PRODUCT to setOf("PRODUCTO", "PRODUCT", "NOMBRE", "NAME", "ARTICULO", "ITEM", "ITEM_NAME", "PRODUCT_NAME", "DESCRIPCION", "DESCRIPTION", "TITLE"),
        Field.PRICE to setOf("PRECIO", "PRICE", "PRECIO_VENTA", "PRECIO_POR_DEFECTO", "DEFAULT_PRICE", "SALE_PRICE", "SELLING_PRICE", "RETAIL_PRICE", "VENTA", "VALOR", "IMPORTE", "UNIT_PRICE", "PRICE_CLP"),
        Field.ACTIVE to setOf("ACTIVO", "ACTIVE", "HABILITADO", "ENABLED", "ESTADO", "STATUS", "AVAILABLE", "DISPONIBLE", "DISPONIBLES_PARA_LA_VENTA"),
        Field.SKU to setOf("", "REF", "CODIGO", "CODE", "CODIGO_PRODUCTO", "PRODUCT_CODE", "ITEM_CODE", "REFERENCIA", "REFERENCE"),
        Field.BARCODE to setOf("CODIGO_BARRAS", "CODIGO_DE_BARRAS", "BARCODE", "BAR_CODE", "", "", "", "", "GTIN"),
        Field.COST to setOf("COSTO", "COSTE", "COST", "PRECIO_COSTO", "PURCHASE_PRICE", "BUY_PRICE", "UNIT_COST", "COST_PRICE"),
        Field.STOCK to setOf("STOCK", "STOCK_INICIAL", "INVENTARIO", "INVENTORY", "EXISTENCIA", "EXISTENCIAS", "QUANTITY", "QTY", "CANTIDAD", "IN_STOCK", "CURRENT_STOCK", "EN_INVENTARIO"),
        Field.MIN_STOCK to setOf("STOCK_MINIMO", "MIN_STOCK", "MINIMUM_STOCK", "LOW_STOCK", "LOW_STOCK_LEVEL", "REORDER_POINT", "PUNTO_REPOSICION", "EXISTENCIAS_BAJAS"),
        Field.TRACK_STOCK to setOf("CONTROL_STOCK", "TRACK_STOCK", "MANAGE_STOCK", "GESTIONA_STOCK", "GESTION_STOCK", "INVENTORY_TRACKING", "TRACK_INVENTORY", "SEGUIR_EL_INVENTARIO", "SEGUIR_INVENTARIO"),
        Field.UNIT to setOf("UNIDAD", "UNIT", "UNIDAD_MEDIDA", "", "MEASURE", "UNIT_OF_MEASURE")
    )

    /**
     * If UTF-8 decoding produces any replacement character, the whole file is decoded again as
     * windows-1252.
     */
    private fun decode(bytes: ByteArray): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        if ('\uFFFD' !in utf8) return utf8
        return String(bytes, Charset.forName("windows-1252"))
    }

    // Picks the delimiter giving the most columns with the most consistent row widths
    private fun detectDelimiter(text: String): Char {
        // Every candidate reparses the whole text, and only the first 25 non-blank rows are
        // scored. With ';' giving 3 columns on all 25 rows, the score is 300+250=550. With ','
        // giving 5 columns on the first row but only 2 matching rows, the score is 500+20=520, so
        // ';' wins. Ties go to the earlier candidate.
        val candidates = listOf(';', ',', '\t', '|')
        return candidates.map { delimiter ->
            val rows = parseCsv(text, delimiter).filter { row -> row.any { it.isNotBlank() } }.take(25)
            if (rows.isEmpty()) return@map delimiter to Int.MIN_VALUE
            val first = rows.first().size
            val consistent = rows.count { it.size == first }
            // A candidate that yields a single column scores far below any split, so it can only
            // win when nothing splits the header.
            val score = if (first <= 1) Int.MIN_VALUE / 2 else first * 100 + consistent * 10
            delimiter to score
        }.maxByOrNull { it.second }?.first ?: ';'
    }

    /**
     * A quote opens quoted mode anywhere in a field, and inside it delimiters and line breaks are
     * kept as text. For example, a;"b;""c""" parses to the fields a and b;"c".
     */
    private fun parseCsv(text: String, delimiter: Char): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val value = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                inQuotes -> when {
                    // A doubled quote inside quotes becomes one literal quote, and the extra
                    // character is skipped.
                    char == '"' && index + 1 < text.length && text[index + 1] == '"' -> { value.append('"'); index++ }
                    char == '"' -> inQuotes = false
                    else -> value.append(char)
                }
                char == '"' -> inQuotes = true
                char == delimiter -> row.finishField(value)
                char == '\r' -> {
                    // CRLF is consumed as a single line break, and a lone CR also ends the row.
                    if (index + 1 < text.length && text[index + 1] == '\n') index++
                    rows.finishRow(row, value)
                }
                char == '\n' -> rows.finishRow(row, value)
                else -> value.append(char)
            }
            index++
        }
        // This flushes a final row that has no trailing newline. After a trailing newline, row and
        // value are already empty, so no extra row is added.
        if (value.isNotEmpty() || row.isNotEmpty()) rows.finishRow(row, value)
        return rows
    }

    private fun MutableList<String>.finishField(value: StringBuilder) {
        add(value.toString())
        // The builder is reused for every field, so it must be emptied after each copy.
        value.setLength(0)
    }

    private fun MutableList<List<String>>.finishRow(row: MutableList<String>, value: StringBuilder) {
        row.finishField(value)
        // The row list is reused, so a copy is stored before it is cleared.
        add(row.toList())
        row.clear()
    }

    /**
     * For example, "Precio por defecto (CLP)" becomes "PRECIO_POR_DEFECTO_CLP" and "Categoría"
     * becomes "CATEGORIA". The same normalization is applied to boolean and unit values.
     */
    private fun normalizeHeader(value: String): String = Normalizer
        .normalize(value.trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .uppercase(Locale.ROOT)
        .replace("&", "")
        .replace(Regex("[^A-Z0-9]+"), "_")
        .trim(*charArrayOf('_'))

    /**
     * Exact matches across all headers are tried before partial ones, so an exact "PRECIO" column
     * wins over an earlier "PRECIO_COSTO". In each pass the first header in order wins.
     */
    private fun findColumn(headers: List<String>, fieldAliases: Set<String>): Int? {
        headers.indexOfFirst { it in fieldAliases }.takeIf { it >= 0 }?.let { return it }
        headers.forEachIndexed { index, header ->
            if (fieldAliases.any { alias -> alias.length >= 4 && (header.startsWith("${alias}_") || header.endsWith("_$alias") || header.contains("_${alias}_")) }) return index
        }
        return null
    }

    private fun missingRequiredError(required: String, headers: List<String>): Nothing {
        // The message lists the raw header text so the user can see which columns were found.
        val detected = headers.filter(String::isNotBlank).joinToString(", ")
        throw IllegalStateException("No pude identificar la columna $required. Columnas detectadas: $detected")
    }

    /**
     * When both separators appear, the last one is the decimal mark, so "1.234,56" becomes 1234.56
     * and rounds to 1235. With a single kind of separator, three digits after it or repeated use
     * means thousands, so "1.500" gives 1500 and "1,5" gives 1.5, which rounds to 2. Unparseable
     * text gives 0.
     */
    private fun parseMoney(value: String): Int {
        if (value.isBlank()) return 0
        val cleaned = value.trim()
            .replace("$", "")
            .replace("", "", ignoreCase = true)
            .replace(" ", "")
            .replace("", "")
            .filter { it.isDigit() || it == ',' || it == '.' || it == '-' }
        if (cleaned.isBlank()) return 0
        // Only a leading minus sets the sign. A minus elsewhere makes the number unparseable,
        // which gives 0.
        val negative = cleaned.startsWith("-")
        val unsigned = cleaned.removePrefix("-")
        val lastComma = unsigned.lastIndexOf(',')
        val lastDot = unsigned.lastIndexOf('.')
        val number = when {
            lastComma >= 0 && lastDot >= 0 -> {
                val decimal = if (lastComma > lastDot) ',' else '.'
                val thousand = if (decimal == ',') '.' else ','
                unsigned.replace(thousand.toString(), "").replace(decimal, '.').toDoubleOrNull()
            }
            lastComma >= 0 || lastDot >= 0 -> {
                val sep = if (lastComma >= 0) ',' else '.'
                val parts = unsigned.split(sep)
                if (parts.size > 2 || parts.getOrNull(1)?.length == 3) unsigned.replace(sep.toString(), "").toDoubleOrNull()
                else unsigned.replace(sep, '.').toDoubleOrNull()
            }
            else -> unsigned.toDoubleOrNull()
        } ?: return 0
        return (if (negative) -number else number).roundToInt()
    }

    private fun parseNonNegativeNumber(value: String, field: String, row: Int): Int {
        if (value.isBlank()) return 0
        // Quantities follow the money rules, so "2,5" rounds to 3.
        val number = parseMoney(value)
        if (number < 0) throw IllegalStateException("Fila $row: $field no puede ser negativo")
        return number
    }

    private fun parseOptionalBoolean(value: String): Boolean? {
        if (value.isBlank()) return null
        // Values are normalized first, so "Sí" becomes "SI" and reads as true. Unrecognized text
        // returns null, so the caller's default applies.
        return when (normalizeHeader(value)) {
            "1", "TRUE", "YES", "Y", "SI", "ENABLED", "ACTIVE", "ACTIVO", "ACTIVA", "AVAILABLE", "HABILITADA", "HABILITADO", "DISPONIBLE" -> true
            "0", "FALSE", "NO", "N", "DISABLED", "INACTIVE", "INACTIVO", "INACTIVA", "DESHABILITADA", "DESHABILITADO", "UNAVAILABLE" -> false
            else -> null
        }
    }

    private fun normalizeBarcode(value: String): String {
        // A leading apostrophe and surrounding quotes are removed from barcodes.
        val clean = value.trim().removePrefix("'").removeSurrounding("\"")
        // A trailing ".0" after digits is removed, so "123.0" becomes "123".
        return if (clean.endsWith(".0") && clean.dropLast(2).all(Char::isDigit)) clean.dropLast(2) else clean
    }

    private fun normalizeUnit(value: String): String {
        // Blank and unrecognized units both default to "UNIDAD".
        if (value.isBlank()) return "UNIDAD"
        return when (normalizeHeader(value)) {
            "KILO", "KILOS", "KILOGRAMO", "KILOGRAMOS" -> ""
            "LITRO", "LITROS" -> "LITRO"
            "UNID", "UNIDAD", "PIEZA", "UNIT", "EACH" -> "UNIDAD"
            "PACK", "PAQUETE" -> "PACK"
            "SERVICIO", "SERVICE" -> "SERVICIO"
            else -> "UNIDAD"
        }
    }
}

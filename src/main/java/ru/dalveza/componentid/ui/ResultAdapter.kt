/*
 * Shows search results in a RecyclerView, one row per Item. Each bound row gets a name, an
 * optional package-and-function line, meta text, and two actions. Share sends a text summary
 * through the system chooser. Web opens a search for the item's query plus " datasheet". The list
 * is replaced wholesale through submit, which redraws every row.
 */
package ru.dalveza.componentid.ui

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import ru.dalveza.componentid.R

/**
 * Унифицированный список результатов поиска.
 * Показывает: Название, Корпус (package_name), Функцию.
 * Кнопки Поделиться / Интернет.
 */
class ResultAdapter : RecyclerView.Adapter<ResultAdapter.VH>() {

    /**
     * Унифицированный результат. [packageName]/[function]
     * могут быть пустыми — тогда они не отображаются.
     */
    data class Item(
        val name: String,
        val meta: String,
        val query: String,
        val packageName: String = "",
        val function: String = ""
    )

    private var items = listOf<Item>()

    fun submit(list: List<Item>) {
        items = list
        /**
         * No diffing is done, so every visible row is rebound after each submit.
         */
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.resName)
        val pkg: TextView = v.findViewById(R.id.resPkg)
        val meta: TextView = v.findViewById(R.id.resMeta)
        val link: TextView = v.findViewById(R.id.resLink)
        val share: TextView = v.findViewById(R.id.resShare)
        val web: TextView = v.findViewById(R.id.resWeb)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(
        LayoutInflater.from(parent.context).inflate(R.layout.item_result, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        // Inside the click lambdas below, it still means this row's Item, because the nested
        // lambdas name their own parameters (p, f, _).
        val it = items[position]
        h.name.text = it.name

        // Корпус и назначение в одной строке.
        val parts = listOfNotNull(
            it.packageName.takeIf { p -> p.isNotBlank() }?.let { p -> "Корпус: $p" },
            it.function.takeIf { f -> f.isNotBlank() }
        )
        // For example, packageName "SOIC-8" with function "timer" gives "Корпус: SOIC-8 · timer";
        // if both are blank, parts is empty and the line is hidden.
        h.pkg.text = parts.joinToString(" · ")
        h.pkg.visibility = if (parts.isEmpty()) View.GONE else View.VISIBLE

        h.meta.text = it.meta
        // The link view is hidden on every bind, so it never shows in this list.
        h.link.visibility = View.GONE

        h.share.setOnClickListener { _ ->
            val text = buildString {
                append("Компонент: ${it.name}")
                // Only non-blank fields are added, matching what the row itself displays.
                if (it.packageName.isNotBlank()) append("\nКорпус: ${it.packageName}")
                if (it.function.isNotBlank()) append("\nНазначение: ${it.function}")
                append("\n\nНайдено в ChipID")
            }
            try {
                val i = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, it.name)
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                // Any exception here, such as no app able to handle the send, is swallowed and the
                // tap does nothing.
                h.itemView.context.startActivity(Intent.createChooser(i, "Поделиться"))
            } catch (_: Exception) { }
        }

        // The text is form-encoded, so spaces become '+': a query of "NE555" gives
        // "NE555+datasheet". It is computed at bind time rather than on each tap.
        val enc = URLEncoder.encode(it.query + " datasheet", "UTF-8")
        h.web.setOnClickListener { _ ->
            try {
                h.itemView.context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://duckduckgo.com/?q=$enc"))
                )
            } catch (_: Exception) { }
        }
    }
}

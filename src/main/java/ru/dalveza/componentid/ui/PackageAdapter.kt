/*
 * Shows catalog packages as RecyclerView rows. submit replaces the whole list and redraws it. Each
 * bound row gets the package name, a meta line and a click listener that hands that row's
 * PackageInfo to the constructor's callback.
 */
package ru.dalveza.componentid.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.dalveza.componentid.data.model.PackageInfo
import ru.dalveza.componentid.databinding.ItemPackageBinding

/** Список корпусов каталога; нажатие на строку передаёт её корпус в [onClick]. */
class PackageAdapter(private val onClick: (PackageInfo) -> Unit) :
    RecyclerView.Adapter<PackageAdapter.VH>() {

    private var items = listOf<PackageInfo>()

    fun submit(list: List<PackageInfo>) {
        items = list
        // No diff is computed between the old and new lists, so every visible row is rebound.
        notifyDataSetChanged()
    }

    class VH(val binding: ItemPackageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPackageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        // Each meta part is dropped when absent: a pin text equal to "—", a blank size, or a null
        // or blank category. With all three dropped, the meta line is empty.
        val p = items[position]
        h.binding.pkgName.text = p.name
        // As in SearchService: "8 выводов · 5.0×4.0 мм", then the category.
        h.binding.pkgMeta.text = listOfNotNull(
            p.pinsText.takeIf { it != "—" }?.let { "$it выводов" },
            p.sizeText.takeIf { it.isNotBlank() }?.let { "$it мм" },
            p.category?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        // The listener captures p, so a click reports the package bound at that moment; rebinding
        // the holder replaces it.
        h.itemView.setOnClickListener { onClick(p) }
    }
}

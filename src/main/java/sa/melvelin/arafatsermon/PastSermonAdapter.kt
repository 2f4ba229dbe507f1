/*
 * Shows past sermons in a RecyclerView. setRecyclerData replaces the adapter's own list and
 * redraws every row. Each bound row shows that sermon's year next to the one title string passed
 * to the adapter, and a tap passes the row position to the OnItemClicked callback.
 */
package sa.melvelin.arafatsermon

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import sa.melvelin.arafatsermon.data.OldSermon

class PastSermonAdapter(
    val sermonYearString: String,
    val onItemClicked: OnItemClicked
) : RecyclerView.Adapter<PastSermonAdapter.ViewHolder>() {

    /**
     * The adapter owns this copy of the rows and only setRecyclerData changes it, so adding to or
     * removing from the caller's list later does not change what is shown.
     */
    private val items = ArrayList<OldSermon>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_past_sermon, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d("tgrd", sermonYearString)
        val item = items[position]
        holder.bind(item, sermonYearString)
        // The callback gets only the index, not the OldSermon. The index follows the order of the
        // list last passed to setRecyclerData.
        holder.itemView.setOnClickListener {
            onItemClicked.onItemCLicked(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(sermon: OldSermon, sermonYearString: String) {
            Log.d("tgrd", sermon.year)
            itemView.findViewById<TextView>(R.id.tvYear).text = sermon.year
            // Every row shows the same adapter-wide title text; only the year differs from row to
            // row.
            itemView.findViewById<TextView>(R.id.tvTitle).text = sermonYearString
        }
    }

    interface OnItemClicked {
        fun onItemCLicked(position: Int)
    }

    fun setRecyclerData(data: List<OldSermon>) {
        this.items.clear()
        this.items.addAll(data)
        // Redraws the whole list, so any change in count, for example from empty to many or back,
        // shows up at once.
        notifyDataSetChanged()
    }

}

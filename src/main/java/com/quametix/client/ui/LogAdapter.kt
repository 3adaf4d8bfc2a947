/*
 * Shows the activity log on the dashboard: one ItemLogBinding row per LogEntry, with the level's
 * badge text and colour, the message, its source and the clock time.
 */
package com.quametix.client.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quametix.client.databinding.ItemLogBinding
import com.quametix.client.model.LogEntry

class LogAdapter : ListAdapter<LogEntry, LogAdapter.LogViewHolder>(DIFF) {

    class LogViewHolder(val binding: ItemLogBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder =
        LogViewHolder(ItemLogBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val entry = getItem(position)
        with(holder.binding) {
            tvLogBadge.text = entry.level.badgeText
            tvLogBadge.setTextColor(entry.level.badgeColorHex.toInt())
            tvLogMessage.text = entry.message
            tvLogSource.text = entry.source
            tvLogTime.text = entry.formattedTime
        }
    }

    companion object {
        // Ids are unique for the life of the process, so they identify an entry across lists.
        private val DIFF = object : DiffUtil.ItemCallback<LogEntry>() {
            override fun areItemsTheSame(oldItem: LogEntry, newItem: LogEntry) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: LogEntry, newItem: LogEntry) = oldItem == newItem
        }
    }
}

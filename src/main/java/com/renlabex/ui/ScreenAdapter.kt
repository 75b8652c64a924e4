/*
 * Shows five bundled screenshot files in a RecyclerView, drawing each one either full or rounded
 * according to the flag given at construction. Taps are reported by position through onTapped.
 */
package com.renlabex.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

class ScreenAdapter(
    private val large: Boolean,
    private val onTapped: (Int) -> Unit = {},
) : RecyclerView.Adapter<ScreenAdapter.Companion.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.avi_screen, parent, false)
    )

    override fun getItemCount() = screens.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(large, screens[position])
        // The position is captured at bind time, and it stays valid because the screens list never
        // changes.
        holder.itemView.setOnClickListener { onTapped(position) }
    }

    companion object {
        val screens = listOf("scr_1.webp", "scr_2.webp", "scr_3.webp", "scr_4.webp", "scr_5.webp")

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val screen: ImageView = itemView.findViewById(R.id.i_screen)

            // large selects loadScreen, otherwise loadScreenRound.
            fun bind(large: Boolean, path: String) {
                if (large) {
                    screen.loadScreen(path)
                } else {
                    screen.loadScreenRound(path)
                }
            }
        }
    }
}

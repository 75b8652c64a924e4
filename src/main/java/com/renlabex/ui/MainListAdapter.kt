/*
 * Fills a RecyclerView with a header row followed by theme entries fetched from a remote JSON
 * list, and shows a single loading or error row while that list is empty. load() sets the loading
 * flag and then fetches on a background thread, caching the response in a file under cacheDir. The
 * thread parses the response and posts the result back to the main looper through submit(), which
 * replaces the list and refreshes the whole adapter. Parsing also fills companion fields that the
 * header reads each time it is bound, so the header shows fetched values only after a load
 * finishes.
 */
package com.renlabex.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renlabex.ui.pager.RecyclerCoverFlow

import java.io.File
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class MainListAdapter(private val screenView: ScreenView) :
    RecyclerView.Adapter<MainListAdapter.Companion.Holder>() {
    private val inflater: LayoutInflater = screenView.activity.layoutInflater
    private val dataList = mutableListOf<DataModel>()

    private var loading = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Holder = when (viewType) {
        VT_HEADER -> HeaderHolder(
            inflater.inflate(
                R.layout.avi_header, parent, false
            ), screenView
        )
        VT_ITEM -> ItemHolder(inflater.inflate(R.layout.avi_data, parent, false))
        VT_LOADING -> Holder(inflater.inflate(R.layout.avi_loading, parent, false))
        else -> Holder(inflater.inflate(R.layout.avi_empty, parent, false))
    }

    // Header row plus the items, or a single loading/error row when there are none
    override fun getItemCount() = if (dataList.isNotEmpty()) dataList.size + 1 else 2

    /**
     * Position 0 is always the header. Because loading is checked before the list, every row after
     * the header shows as loading while a reload runs, even when dataList already holds items.
     */
    override fun getItemViewType(position: Int) = when {
        position == 0 -> VT_HEADER
        loading -> VT_LOADING
        dataList.isNotEmpty() -> VT_ITEM
        else -> VT_ERROR
    }

    /**
     * Loading and error rows are static layouts, so only header and item holders are bound. Item
     * positions are shifted by one for the header, so position 3 shows dataList[2].
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (holder is HeaderHolder) {
            holder.bind()
        } else if (holder is ItemHolder) {
            holder.bind(dataList[position - 1])
            // The listener captures position at bind time and reads dataList only when the row is
            // tapped.
            holder.itemView.setOnClickListener {
                screenView.launchPlayStore(dataList[position - 1].pname)
            }
        }
    }

    /**
     * Call this on the main thread, because it notifies the adapter directly. The worker thread
     * only hands its result to submit() through mainHandler.
     */
    fun load() {
        loading = true

        notifyDataSetChanged()

        Thread {
            val applicationContext = screenView.activity.applicationContext
            val json = fetch(applicationContext)

            // An empty string means both the network and the cache failed. submit() without data
            // then clears the loading flag but leaves the previous items in place.
            if (json.isEmpty()) {
                mainHandler.post { submit() }
            } else {
                val data = parse(applicationContext, json)
                mainHandler.post { submit(data) }
            }
        }.start()
    }

    /**
     * A null or empty result keeps the old items. Only a non-empty result replaces dataList, and
     * only then can the review prompt appear.
     */
    private fun submit(data: List<DataModel>? = null) {
        loading = false

        if (data == null || data.isEmpty()) {
            notifyDataSetChanged()
        } else {
            dataList.clear()
            dataList.addAll(data)

            notifyDataSetChanged()

            if (shouldShowRate) {
                screenView.showReviewAlert()
            }
        }
    }

    private fun parse(context: Context, result: String): List<DataModel> {
        val data = mutableListOf<DataModel>()

        try {
            // The "string" field holds Base64 text of a nested JSON object whose package and class
            // values are stored in the companion. A failure here is only logged, and theme parsing
            // still runs.
            val bytes = Base64.decode(JSONObject(result).getString("string"), Base64.DEFAULT)
            val decoded = String(bytes, Charsets.UTF_8)
            PACKAGE_NAME = JSONObject(decoded).getString("package")
            CLASS_NAME = JSONObject(decoded).getString("class")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // The entry matching this app's own package supplies the header's download and rating
            // values instead of being listed. Installed packages are dropped, and all other
            // entries are kept in server order.
            val themes = JSONObject(result).getJSONArray("themes")

            for (i in 0 until themes.length()) {
                // A JSONException drops only this entry. Any other exception ends the loop but
                // returns the entries already collected.
                try {
                    val model = map(themes.getJSONObject(i))

                    when {
                        model.pname == context.packageName -> {
                            downloadValue = model.downloads
                            ratingValue = model.rating
                        }

                        !context.checkPackageInstalled(model.pname) -> data.add(model)
                    }
                } catch (e: JSONException) {
                    // skip malformed entries
                }
            }
        } catch (e: Exception) {
            // keep whatever was collected so far
        }

        return data
    }

    /**
     * A missing packageName, name, urlThumb, urlDownload or time throws JSONException, which makes
     * parse skip the entry. downloads defaults to 500 and rating to 4.9.
     */
    private fun map(json: JSONObject): DataModel {
        val packageName: String = json.getString("packageName")
        val name: String = json.getString("name")
        val urlThumb: String = json.getString("urlThumb")
        val urlDownload: String = json.getString("urlDownload")
        val downloads: Int = json.optInt("downloads", 500)
        val rating: Float = json.optDouble("rating", 4.9).toFloat()
        val time: Long = json.getLong("time")

        return DataModel(packageName, name, urlThumb, urlDownload, downloads, rating, time)
    }

    private fun fetch(context: Context): String {
        // The cached copy is read only when the device is offline or the download fails.
        val localFile = File(context.cacheDir, "local.file")

        // Offline: fall back to the cached copy
        if (localFile.exists() && !context.hasInternetConnection()) {
            return localFile.readText()
        }

        // The themes.url system property can override the default location. Each successful
        // download rewrites the cache. On any error the cached copy is returned if it exists,
        // otherwise an empty string.
        return try {
            URL(System.getProperty("themes.url", "https://203.0.113.10/themes_garden.json")).readText(Charsets.UTF_8).also {
                localFile.writeText(it)
            }
        } catch (e: Exception) {
            when {
                localFile.exists() -> localFile.readText()

                else -> ""
            }
        }
    }

    companion object {
        const val VT_HEADER = 1
        const val VT_ITEM = 2
        const val VT_LOADING = 3
        const val VT_ERROR = 4

        /**
         * Set by parse() from the decoded payload. HeaderHolder uses PACKAGE_NAME to pick the
         * apply button label.
         */
        internal var PACKAGE_NAME: String = ""
        internal var CLASS_NAME: String = ""

        /**
         * When true, a load that returns items asks screenView to show the review prompt.
         */
        internal var shouldShowRate = false
        /**
         * These header defaults stay in use until parse() finds this app's own entry.
         */
        private var downloadValue = 500
        private var ratingValue = 4.9f

        open class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * Header row with a looping cover flow of screenshots, apply and options buttons, and
         * rating and download figures. Its views are sized once in init, and their values are
         * refreshed on every bind.
         */
        class HeaderHolder(itemView: View, screenView: ScreenView) : Holder(itemView) {
            private val coverView: RecyclerCoverFlow = itemView.findViewById(R.id.rcf_previews)
            private val blurImage: ImageView = itemView.findViewById(R.id.i_blur)
            private val cover: FrameLayout = itemView.findViewById(R.id.cover)
            private val header: LinearLayout = itemView.findViewById(R.id.header)
            private val adapter = ScreenAdapter(false, screenView.onTapped)

            private val tDownloads: TextView = itemView.findViewById(R.id.t_downloads)
            private val rating: RatingBar = itemView.findViewById(R.id.r_rating)
            private val tRating: TextView = itemView.findViewById(R.id.t_rating)

            init {
                val displayMetrics = itemView.context.resources.displayMetrics

                (cover.layoutParams as FrameLayout.LayoutParams).apply {
                    // On a screen 2000 px tall the cover is 800 px, the header starts 744 px down
                    // so it overlaps the cover, and the blurred backdrop is 1040 px tall.
                    height = (displayMetrics.heightPixels / 2.5f).toInt()
                }

                // The cover's params were changed in place above, so its height is already set
                // when the margin and blur height are derived from it.
                header.layoutParams = (header.layoutParams as FrameLayout.LayoutParams).apply {
                    topMargin = (cover.layoutParams.height * 0.93f).toInt()
                }

                blurImage.layoutParams =
                    (blurImage.layoutParams as FrameLayout.LayoutParams).apply {
                        height = (cover.layoutParams.height * 1.3f).toInt()
                    }

                coverView.setLoop()
                coverView.setIntervalRatio(0.5f)

                itemView.findViewById<View>(R.id.btn_apply)
                    .setOnClickListener { screenView.onApply() }
                itemView.findViewById<View>(R.id.btn_more)
                    .setOnClickListener { view -> screenView.onOption(view) }
            }

            /**
             * The button reads apply when PACKAGE_NAME is installed and apply2 otherwise.
             * Companion values are read at bind time, so a rebind after loading shows the fetched
             * rating.
             */
            fun bind() {
                itemView.findViewById<Button>(R.id.btn_apply)
                    .setText(if (itemView.context.checkPackageInstalled(PACKAGE_NAME)) R.string.apply else R.string.apply2)

                blurImage.loadBlur("cover.webp")

                coverView.setAdapter(adapter)
                rating.rating = ratingValue
                tRating.text = ratingValue.toString()
                tDownloads.text = downloadValue.toString() + "+ Downloads"
            }
        }

        class ItemHolder(itemView: View) : Holder(itemView) {
            private val name: TextView = itemView.findViewById(R.id.t_name)
            private val image: ImageView = itemView.findViewById(R.id.i_thumb)

            init {
                // Runs after layout so the width is known. A 300 px wide thumbnail becomes 360 px
                // tall, and nothing changes while the width is still zero.
                image.post {
                    if (image.width > 0) {
                        image.layoutParams.height = (image.width.toDouble() * 1.2).toInt()
                    }
                }
            }

            fun bind(item: DataModel) {
                name.text = item.title
                image.loadUrl(item.preview)
            }
        }
    }
}

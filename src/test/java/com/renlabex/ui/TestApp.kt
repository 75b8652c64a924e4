package com.renlabex.ui

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlabex.glass.lotus.GlassLotusMain
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Serves stubs/feed at the themes.url address that surefire sets, through each test.
 */
class FeedServer : ExternalResource() {
    private var server: HttpServer? = null

    fun start() {
        val url = URL(System.getProperty("themes.url"))
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/") { exchange ->
                val file = File("stubs/feed", exchange.requestURI.path)
                val body = if (file.isFile) file.readBytes() else ByteArray(0)
                exchange.sendResponseHeaders(if (file.isFile) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    override fun before() = start()

    override fun after() = stop()
}

/**
 * Launches the app and reads its list.
 */
object TestApp {

    /**
     * Launches GlassLotusMain and runs its main looper until the list has left its loading row.
     */
    fun launch(): GlassLotusMain {
        val activity = Robolectric.buildActivity(GlassLotusMain::class.java).setup().get()
        waitForList(activity)
        return activity
    }

    fun waitForList(activity: GlassLotusMain) {
        val list = activity.findViewById<RecyclerView>(R.id.main_list)
        repeat(200) {
            idle()
            if (list.adapter!!.getItemViewType(1) != MainListAdapter.VT_LOADING) {
                idle()
                return
            }
            Thread.sleep(25)
        }
    }

    fun idle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The titles of the list's rows, each scrolled into view in turn.
     */
    fun titles(activity: GlassLotusMain): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.main_list)
        return (1 until list.adapter!!.itemCount).mapNotNull { position ->
            list.scrollToPosition(position)
            idle()
            list.findViewHolderForAdapterPosition(position)?.itemView
                ?.findViewById<TextView>(R.id.t_name)?.text?.toString()
        }
    }
}

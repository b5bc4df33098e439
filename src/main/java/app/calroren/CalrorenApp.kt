package app.calroren

import android.app.Application
import android.content.Context
import app.calroren.service.Uptime

/** The application: builds the one [AppGraph] every screen and service reaches. */
class CalrorenApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        Uptime.recordStart(this)
    }
}

/** The app's graph, reached from any context. */
val Context.graph: AppGraph
    get() = (applicationContext as CalrorenApp).graph

/*
 * Builds the single AppContainer in onCreate, before any activity reads it.
 */
package dev.mesh.chat

import android.app.Application

class MeshApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}

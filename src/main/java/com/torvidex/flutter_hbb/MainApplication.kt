package com.torvidex.flutter_hbb

import android.app.Application

class MainApplication : Application() {
    lateinit var documentStorage: DocumentStorage
        private set

    override fun onCreate() {
        super.onCreate()
        // DocumentLogs, inside DocumentStorage, calls the native core as soon as it is created.
        System.loadLibrary("zhangzhuo")
        documentStorage = DocumentStorage(this)
    }
}

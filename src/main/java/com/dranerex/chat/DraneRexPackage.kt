package com.dranerex.chat

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers both native modules with React Native, created with the context the host gives. */
class DraneRexPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(StreamingPcmPlayer(reactContext), WebsiteUpdate(reactContext))
}

/* Stand-in for React Native's OkHttpClientProvider: hands out the host's one real OkHttp client. */
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

object OkHttpClientProvider {
  private val client by lazy { OkHttpClient() }
  @JvmStatic fun getOkHttpClient(): OkHttpClient = client
}

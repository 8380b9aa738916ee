package com.evdetia.androidtv

/**
 * Plain http, which Android 9+ blocks unless cleartext traffic is allowed.
 */
object Api {
    // the portal API's root, as in the URLs of MainActivity.loadData and loadDetails
    const val BASE_URL = "http://api.portal.example:9511/api/"
}

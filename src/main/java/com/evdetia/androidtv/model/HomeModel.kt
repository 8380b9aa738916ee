package com.evdetia.androidtv.model

// One channel of the portal's Streams answer; the list shows its name and icon.
class HomeModel(
    streamID: String,
    val name: String,
    val icon: String,
    epgId: String,
    webStream: String,
    rokuStream: String,
    orderNumber: String,
    categoryID: String,
    countryID: String,
    active: String
)

package com.sydedor.breakerpanel.util

// One search result; line1 is the text the card shows.
class Card(val line1: String)

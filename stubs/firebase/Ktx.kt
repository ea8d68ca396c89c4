// Stand-in for Firebase's Kotlin entry points (see Messaging.kt beside this file).
package com.google.firebase.ktx

object Firebase

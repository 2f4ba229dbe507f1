// Stand-in for the Firebase ktx entry point (not served here): only what the app calls.
package com.google.firebase.ktx

object Firebase

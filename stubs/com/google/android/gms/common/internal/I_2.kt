// Stand-in for a Play services precondition class, which no reachable registry serves.
package com.google.android.gms.common.internal

object I_2 {
    fun a(message: String, condition: Boolean) = require(condition) { message }
}

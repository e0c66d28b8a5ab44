/*
 * Launch activity that wraps itself in an ObjectHolder before the base onCreate runs.
 */
package com.iptvora.player

import android.app.Activity
import android.os.Bundle
import unnamed.ObjectHolder

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ObjectHolder(this)
        super.onCreate(savedInstanceState)
    }
}

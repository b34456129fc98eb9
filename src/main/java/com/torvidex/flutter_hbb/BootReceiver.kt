/*
 * Declares one top-level string constant naming a debug boot-completed action.
 */
package com.torvidex.flutter_hbb

const val DEBUG_BOOT_COMPLETED = "com.example.remote.DEBUG_BOOT_COMPLETED"
